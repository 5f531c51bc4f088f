package com.travel.app.util;

import android.app.Activity;
import android.content.Context;

import i.b0;
import i.d0;
import i.f0;
import i.n;
import i.r;
import i.y;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sends every map entry as a request parameter and reports the outcome to ResponseCallback on the
 * activity's UI thread.
 */
public class ApiClient {

    final Activity activity;
    final Context appContext;

    public ApiClient(Activity activity){
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
    }

    // HTTPS client with timeouts and basic auth header, using the platform's certificate checks
    private static y configureClient(y
                                                     client, String username, String token) {
        y.b_2 builder = client.s();
        builder.e(60, TimeUnit.SECONDS);
        builder.g(60, TimeUnit.SECONDS);
        builder.i(60, TimeUnit.SECONDS);
        builder.b(new i.b_2() {
            @Override
            public b0 a(f0 route, d0 chain) {
                String credential = n.a(username, token);
                b0.a_2 requestBuilder = chain.g0().h();
                requestBuilder.g("Authorization", credential);
                return requestBuilder.b();
            }
        });
        return builder.c();
    }

    public void request(final String baseUrl,
                        Map<String, String> map,
                        final ResponseCallback callback){
        r.a_2 formBuilder = new r.a_2();
        for (Map.Entry<String, String> entry : map.entrySet()){
            // A null value is sent as an empty string. The same entries are added again to the
            // request further down.
            formBuilder.a(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        String authUsername = "";
        String authToken = "";
        // auth_username and auth_token are read for the credential but also stay in the map, so
        // they are sent as ordinary parameters too.
        if (map.containsKey("auth_username")){
            authUsername = map.get("auth_username");
        }
        if(map.containsKey("auth_token")){
            authToken = map.get("auth_token");
        }

        final String finalAuthUsername = authUsername;
        final String finalAuthToken = authToken;
        y okHttpClient = null;
        if (baseUrl.contains("https://")){
            try {
                okHttpClient = configureClient(new y(), finalAuthUsername, finalAuthToken);
            } catch (Exception e){
                final Exception ex = e;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(ex.getMessage());
                    }
                });
                return;
            }
        }else{
            y.b_2 builder = new y.b_2();
            builder.e(60, TimeUnit.SECONDS);
            builder.g(60, TimeUnit.SECONDS);
            builder.i(60, TimeUnit.SECONDS);
            builder.b(new i.b_2(){

                @Override
                public b0 a(f0 route, d0 response) {
                    // A key present with a null value leaves the credential part null, so it is
                    // replaced with "".
                    String username = finalAuthUsername == null ? "" : finalAuthUsername;
                    String password = finalAuthToken == null ? "" : finalAuthToken;
                    String credential = n.a(username, password);
                    b0.a_2 builder = response.g0().h();
                    builder.g("Authorization", credential);
                    return builder.b();
                }
            });
            okHttpClient = builder.c();
        }


        // Called before every request with the client built just above.
        c.a.a_2.a(activity, okHttpClient);

        c.a.c.a_2.j_2 requestBuilder = c.a.a_2.b(baseUrl);

        for (Map.Entry<String, String> entry : map.entrySet()){
            requestBuilder.s(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        requestBuilder.u(c.a.c.e_2.MEDIUM);
        // The result is delivered through RequestCallback, which posts to this activity's UI
        // thread.
        requestBuilder.t().p(new RequestCallback(this, callback));
    }

    /**
     * Both methods are always called on the UI thread.
     */
    public interface ResponseCallback {
        void onSuccess(String string);
        void onError(String error);
    }
}
