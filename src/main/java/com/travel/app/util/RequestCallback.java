/*
 * Receives AndroidNetworking's result for an ApiClient request and moves it onto the activity's UI
 * thread. It wraps a response in ResponseRunnable and a failure in ErrorRunnable, so either way
 * ResponseCallback runs on the main thread.
 */
package com.travel.app.util;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import okhttp3.Response;

class RequestCallback implements OkHttpResponseListener {
    final ApiClient owner;
    final ApiClient.ResponseCallback callback;

    RequestCallback(ApiClient owner, ApiClient.ResponseCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onError(ANError error) {
        owner.activity.runOnUiThread(new ErrorRunnable(this));
    }

    @Override
    public void onResponse(final Response response) {
        owner.activity.runOnUiThread(new ResponseRunnable(this, response));
    }
}
