// Stand-in for Capacitor's Android runtime (see README): only what this app uses.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** Holds the loaded plugins and carries the web UI's calls and activity results to them. */
public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    /** Activity results still awaited, by request code. */
    private final Map<Integer, BiConsumer<Integer, Intent>> pendingResults = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /** The entry of the web UI's calls: runs the named @PluginMethod of the named plugin. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : find(plugin.getClass().getMethods(), methodName, PluginMethod.class);
        if (method == null) {
            call.reject("未找到插件方法 " + pluginName + "." + methodName);
            return;
        }
        // Runs the method at once on the caller's thread; Capacitor posts plugin calls to its own
        // background thread.
        invoke(plugin, method, call);
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode = nextRequestCode++;
        pendingResults.put(requestCode, (resultCode, data) -> invoke(plugin,
            find(plugin.getClass().getDeclaredMethods(), callbackName, ActivityCallback.class),
            call, new ActivityResult(resultCode, data)));
        // Uses a plain request code; Capacitor starts these through an activity result launcher
        // registered for the callback.
        activity.startActivityForResult(intent, requestCode);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> pending = pendingResults.remove(requestCode);
        if (pending != null) pending.accept(resultCode, data);
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    private static Method find(Method[] methods, String name, Class<? extends Annotation> marker) {
        for (Method method : methods) {
            if (method.getName().equals(name) && method.isAnnotationPresent(marker)) return method;
        }
        return null;
    }

    private static void invoke(Plugin plugin, Method method, Object... args) {
        try {
            // Callbacks may be private.
            method.setAccessible(true);
            method.invoke(plugin, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
