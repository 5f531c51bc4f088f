package com.travel.app.util;

/**
 * put and remove return this for chaining. get casts whatever the store returns to String.
 */
public class RequestParams {
    c.b.a.b_2<Object> paramStore = new c.b.a.b_2.a_2().a();
    public void reset(){

    }
    public RequestParams self() {return this;}
    public String get (String key, String defaultValue){
        return (String) paramStore.d(key, defaultValue);
    }

    public RequestParams put (String key, Object value){
        paramStore.j(key, value);
        return this;
    }

    public RequestParams remove(String key){
        paramStore.i(key);
        return this;
    }


}
