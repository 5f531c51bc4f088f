/*
 * Runs on the UI thread to read the response body as text and pass it to onSuccess, or to pass the
 * read error's message to onError.
 */
package com.travel.app.util;

import android.os.StrictMode;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

class ResponseRunnable implements Runnable {
    final RequestCallback requestCallback;
    final Response response;

    ResponseRunnable(RequestCallback requestCallback, Response response) {
        this.requestCallback = requestCallback;
        this.response = response;
    }

    @Override
    public void run() {
        // Reading the body here may still touch the network, so StrictMode is relaxed on this
        // thread so that I/O is not flagged.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy
                .Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        try {
            ResponseBody responseBody = response.peekBody(Long.MAX_VALUE);
            requestCallback.callback.onSuccess(responseBody.string());
        } catch (IOException e){
            requestCallback.callback.onError(e.getMessage());
        }
    }
}
