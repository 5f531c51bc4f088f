package com.travel.app.util;

import android.os.StrictMode;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

/**
 * Runs on the UI thread. An IOException while reading the body goes to onError with its message.
 */
class ResponseRunnable implements Runnable {
    final RequestCallback outer;
    final Response response;

    ResponseRunnable(RequestCallback outer, Response response) {
        this.outer = outer;
        this.response = response;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy
                .Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        try {
            ResponseBody responseBody = response.peekBody(Long.MAX_VALUE);
            outer.callback.onSuccess(responseBody.string());
        } catch (IOException e){
            outer.callback.onError(e.getMessage());
        }
    }
}
