// Stand-in for Capacitor's Android runtime (see README): only what this app uses.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base of a plugin: the bridge hands itself in, then calls load(). */
public class Plugin {

    private Bridge bridge;
    /** Calls of addListener, kept by event name; each event resolves them again. */
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {}

    protected void handleOnDestroy() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        synchronized (listeners) {
            listeners.computeIfAbsent(call.getString("eventName"), k -> new ArrayList<>()).add(call);
        }
    }

    /** Sends data to the current listeners. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls;
        synchronized (listeners) {
            // retainUntilConsumed is ignored, so an event with no listener is lost; Capacitor
            // keeps such an event and delivers it to the next addListener.
            calls = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (PluginCall call : calls) call.resolve(data);
    }

    /** The result goes to this plugin's @ActivityCallback method named callbackName. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }
}
