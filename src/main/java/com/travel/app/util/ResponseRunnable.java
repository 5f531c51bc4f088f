package com.travel.app.util;

import android.os.StrictMode;

import i.d0;
import i.e0;

import java.io.IOException;

/**
 * Runs on the UI thread. An IOException while reading the body goes to onError with its message.
 */
class ResponseRunnable implements Runnable {
    final RequestCallback outer;
    final d0 response;

    ResponseRunnable(RequestCallback outer, d0 response) {
        this.outer = outer;
        this.response = response;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy
                .Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        try {
            e0 responseBody = response.c0(Long.MAX_VALUE);
            outer.callback.onSuccess(responseBody.Y());
        } catch (IOException e){
            outer.callback.onError(e.getMessage());
        }
    }
}
