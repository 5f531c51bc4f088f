/*
 * A chainable parameter map where put and remove return this.
 */
package com.travel.app.util;

import java.util.HashMap;

public class RequestParams {
    HashMap<String, Object> paramStore = new HashMap<>();
    public void reset(){

    }
    public RequestParams self() {return this;}
    public String get (String key, String defaultValue){
        // Returns the default only for an absent key; a key stored with null returns null, and a
        // non-String value throws ClassCastException.
        return (String) paramStore.getOrDefault(key, defaultValue);
    }

    public RequestParams put (String key, Object value){
        paramStore.put(key, value);
        return this;
    }

    public RequestParams remove(String key){
        paramStore.remove(key);
        return this;
    }


}
