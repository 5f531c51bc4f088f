package com.travel.app.util;

import id.traveldata.android.R;

/**
 * Every request failure reports the same localized error_connecting text.
 */
class ErrorRunnable implements Runnable {
    final RequestCallback outer;

    ErrorRunnable(RequestCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.callback.onError(outer.owner.appContext.getString(R.string.error_connecting));
    }
}
