// Stand-in for Capacitor's Android runtime (see README): only what this app uses.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose puts chain and throw nothing checked. */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return putObject(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putObject(key, value);
    }

    public JSObject put(String key, String value) {
        return putObject(key, value);
    }

    private JSObject putObject(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Capacitor's JSObject swallows this exception and returns itself; this stub throws.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
