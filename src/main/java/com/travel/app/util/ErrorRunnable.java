/*
 * Posted to the UI thread when a request fails; it reports the app's error_connecting string to
 * the caller's onError.
 */
package com.travel.app.util;

import id.traveldata.android.R;

class ErrorRunnable implements Runnable {
    final RequestCallback requestCallback;

    ErrorRunnable(RequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    @Override
    public void run() {
        requestCallback.callback.onError(requestCallback.owner.appContext.getString(R.string.error_connecting));
    }
}
