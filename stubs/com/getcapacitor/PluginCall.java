// Stand-in for Capacitor's Android runtime (see README): only what this app uses.
package com.getcapacitor;

import org.json.JSONObject;

/** One call from the web UI: its data, and the callback that each resolve or reject goes back to. */
public class PluginCall {

    /** Gets the resolved data (error null), or the reject message (data null). */
    public interface Callback {
        void onResult(JSObject data, String error);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /** An absent key gives the default; a JSON null gives null. */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        if (value == null) return defaultValue;
        if (value == JSONObject.NULL) return null;
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.onResult(result, null);
    }

    public void reject(String message) {
        callback.onResult(null, message);
    }

    public void reject(String message, Exception e) {
        // The exception is dropped here; Capacitor's reject also logs it.
        reject(message);
    }
}
