/*
 * Sends a form-encoded POST to a given URL and hands either the body text or an error message back
 * to the caller on the UI thread. request() copies the parameter map into the body and pulls
 * auth_username and auth_token out of that same map. It uses them to build an OkHttp client with
 * 60-second timeouts and a Basic-auth authenticator, installs that client in AndroidNetworking and
 * queues the call. The reply goes to RequestCallback, which posts ResponseRunnable or
 * ErrorRunnable to the activity so the ResponseCallback methods run on the main thread.
 */
package com.travel.app.util;

import android.app.Activity;
import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    /**
     * Held so RequestCallback can post results back to this activity's UI thread; appContext
     * supplies the error string used by ErrorRunnable.
     */
    final Activity activity;
    final Context appContext;

    public ApiClient(Activity activity){
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
    }

    // HTTPS client with timeouts and basic auth header, using the platform's certificate checks
    private static OkHttpClient configureClient(OkHttpClient
                                                     client, String username, String token) {
        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        // OkHttp calls this after a 401 challenge, and it returns the same request with an
        // Authorization header so the call is retried with credentials.
        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) {
                String credential = Credentials.basic(username, token);
                Request.Builder requestBuilder = response.request().newBuilder();
                requestBuilder.header("Authorization", credential);
                return requestBuilder.build();
            }
        });
        return builder.build();
    }

    /**
     * Example: the map {auth_username: u, auth_token: t, id: null} posts auth_username=u,
     * auth_token=t and id= (null becomes an empty string), and a 401 is retried with Basic
     * credentials for u and t.
     */
    public void request(final String baseUrl,
                        Map<String, String> map,
                        final ResponseCallback callback){
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : map.entrySet()){
            formBuilder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        String authUsername = "";
        String authToken = "";
        if (map.containsKey("auth_username")){
            authUsername = map.get("auth_username");
        }
        if(map.containsKey("auth_token")){
            authToken = map.get("auth_token");
        }

        final String finalAuthUsername = authUsername;
        final String finalAuthToken = authToken;
        OkHttpClient okHttpClient = null;
        if (baseUrl.contains("https://")){
            try {
                okHttpClient = configureClient(new OkHttpClient(), finalAuthUsername, finalAuthToken);
            } catch (Exception e){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e.getMessage());
                    }
                });
                return;
            }
        }else{
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            builder.authenticator(new Authenticator(){

                @Override
                public Request authenticate(Route route, Response response) {
                    String username = finalAuthUsername == null ? "" : finalAuthUsername;
                    String password = finalAuthToken == null ? "" : finalAuthToken;
                    String credential = Credentials.basic(username, password);
                    Request.Builder requestBuilder = response.request().newBuilder();
                    requestBuilder.header("Authorization", credential);
                    return requestBuilder.build();
                }
            });
            okHttpClient = builder.build();
        }


        // Runs on every call, so each request replaces the client AndroidNetworking uses with one
        // holding this call's credentials.
        AndroidNetworking.initialize(activity, okHttpClient);

        ANRequest.PostRequestBuilder requestBuilder = AndroidNetworking.post(baseUrl);

        for (Map.Entry<String, String> entry : map.entrySet()){
            requestBuilder.addBodyParameter(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        requestBuilder.setPriority(Priority.MEDIUM);
        requestBuilder.build().getAsOkHttpResponse(new RequestCallback(this, callback));
    }

    public interface ResponseCallback {
        void onSuccess(String response);
        void onError(String error);
    }
}
