package com.travel.app.util;

import c.a.g.m;

import i.d0;

/**
 * Moves both outcomes onto the owner activity's UI thread. On error, the error object is not
 * passed on.
 */
class RequestCallback implements m {
    final ApiClient owner;
    final ApiClient.ResponseCallback callback;

    RequestCallback(ApiClient owner, ApiClient.ResponseCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void a(c.a.e.a_2 error) {
        owner.activity.runOnUiThread(new ErrorRunnable(this));
    }

    @Override
    public void b(final d0 response) {
        owner.activity.runOnUiThread(new ResponseRunnable(this, response));
    }
}
