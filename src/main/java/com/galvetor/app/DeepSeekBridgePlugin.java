/*
 * A Capacitor plugin that gives the web layer native helpers. It runs the export activity and
 * returns the saved ZIP, and it holds one pending import that JS can consume or clear. It also
 * switches which launcher component is enabled to change the app icon, opens http(s) links in an
 * outside browser, and reports the app version. The pending import and the live plugin instance
 * are static and guarded by LOCK, so MainActivity's background copy can hand over a file before or
 * after the plugin loads. When a plugin is live it also fires "zipReady"; otherwise JS finds the
 * file later through consumePendingImport.
 */
package com.galvetor.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import androidx.activity.result.ActivityResult;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

@CapacitorPlugin(name = "DeepSeekBridge")
public class DeepSeekBridgePlugin extends Plugin {

    /**
     * Guards both pendingImport and activeInstance, because deliverPendingZip is called from
     * MainActivity's worker thread rather than from a plugin call.
     */
    private static final Object LOCK = new Object();
    /**
     * Holds at most one import, and each delivery or successful export result overwrites the
     * previous one.
     */
    private static PendingImport pendingImport;
    /**
     * Maps the template IDs sent from JS to component class names; insertion order matters because
     * getLauncherTemplate reports the first enabled entry.
     */
    private static final Map<String, String> LAUNCHER_ALIASES = new LinkedHashMap<>();
    /**
     * Reported when no alias has been explicitly set to ENABLED, for example while every component
     * is still in its default state.
     */
    private static final String DEFAULT_TEMPLATE_ID = "deep_whale";

    static {
        LAUNCHER_ALIASES.put("deep_whale", "com.galvetor.app.LauncherDeepWhale");
        LAUNCHER_ALIASES.put("star_bubble", "com.galvetor.app.LauncherStarBubble");
        LAUNCHER_ALIASES.put("warm_moon", "com.galvetor.app.LauncherWarmMoon");
        LAUNCHER_ALIASES.put("sakura_heart", "com.galvetor.app.LauncherSakuraHeart");
        LAUNCHER_ALIASES.put("aurora_teal", "com.galvetor.app.LauncherAuroraTeal");
        LAUNCHER_ALIASES.put("obsidian_glow", "com.galvetor.app.LauncherObsidianGlow");
    }

    /**
     * Weak, so the static field does not keep a destroyed plugin reachable; while it is empty,
     * deliveries only store the import.
     */
    private static WeakReference<DeepSeekBridgePlugin> activeInstance = new WeakReference<>(null);

    @Override
    public void load() {
        synchronized (LOCK) {
            activeInstance = new WeakReference<>(this);
        }
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (LOCK) {
            // Clears only if it still points at this instance, so an older instance being
            // destroyed cannot unregister a newer one that already loaded.
            if (activeInstance.get() == this) {
                activeInstance = new WeakReference<>(null);
            }
        }
        super.handleOnDestroy();
    }

    /** Called from MainActivity when an incoming ZIP has been saved to cache. */
    public static void deliverPendingZip(File file, String fileName, String source) {
        // A missing or absent file is dropped without storing or notifying anything.
        if (file == null || !file.exists()) return;
        // Size is read from disk at delivery time, and a null or empty name falls back to the
        // default file name.
        PendingImport pending = new PendingImport(
            file.getAbsolutePath(),
            fileName != null && !fileName.isEmpty() ? fileName : "deepseek_data.zip",
            file.length(),
            source
        );
        DeepSeekBridgePlugin plugin;
        // Stores the import and reads the listener target in one locked step; the event is sent
        // after the lock is released.
        synchronized (LOCK) {
            pendingImport = pending;
            plugin = activeInstance.get();
        }
        // The event is not retained for later listeners, but the import stays stored, so
        // consumePendingImport still returns it.
        if (plugin != null && plugin.getBridge() != null) {
            plugin.notifyListeners("zipReady", pending.toJSObject(), false);
        }
    }

    // ═══════════════════════════════════════════════════════
    // JS callable methods
    // ═══════════════════════════════════════════════════════

    @PluginMethod
    public void openExportAssistant(PluginCall call) {
        // Missing option defaults to true; a null result from getBoolean counts as false.
        boolean autoGuide = Boolean.TRUE.equals(call.getBoolean("autoGuide", true));
        Intent intent = new Intent(getContext(), DeepSeekExportActivity.class);
        intent.putExtra("autoGuide", autoGuide);
        // The call stays open until handleExportResult receives the activity's result.
        startActivityForResult(call, intent, "handleExportResult");
    }

    @PluginMethod
    public void clearExportWebSession(PluginCall call) {
        Activity activity = getActivity();
        // Without an activity nothing is cleared, yet the call still resolves.
        if (activity == null) {
            call.resolve();
            return;
        }
        // The WebView cookie and storage APIs run on the UI thread.
        activity.runOnUiThread(() -> {
            try {
                CookieManager cm = CookieManager.getInstance();
                // Storage is wiped and the call resolved only inside the cookie-removal callback,
                // after the flush; a thrown exception also resolves rather than rejects.
                cm.removeAllCookies(value -> {
                    cm.flush();
                    WebStorage.getInstance().deleteAllData();
                    call.resolve();
                });
            } catch (Exception e) {
                call.resolve();
            }
        });
    }

    @ActivityCallback
    private void handleExportResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        // A non-OK result, no data, or an empty file path are all reported the same way, as
        // {cancelled: true}.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            JSObject r = new JSObject();
            r.put("cancelled", true);
            call.resolve(r);
            return;
        }

        String filePath = data.getStringExtra("filePath");
        String fileName = data.getStringExtra("fileName");
        // Defaults to 0 when the export activity sets no size extra.
        long size = data.getLongExtra("fileSize", 0);

        if (filePath == null || filePath.isEmpty()) {
            JSObject r = new JSObject();
            r.put("cancelled", true);
            call.resolve(r);
            return;
        }

        // Besides resolving with the file, the result is stored as the pending import, so a later
        // consumePendingImport returns it again with source "export_webview".
        PendingImport pending = new PendingImport(
            filePath,
            fileName != null && !fileName.isEmpty() ? fileName : "deepseek_data.zip",
            size,
            "export_webview"
        );
        synchronized (LOCK) {
            pendingImport = pending;
        }
        call.resolve(pending.toJSObject());
    }

    @PluginMethod
    public void consumePendingImport(PluginCall call) {
        PendingImport pending;
        // Reading and clearing in one locked step means each stored import is handed out once.
        synchronized (LOCK) {
            pending = pendingImport;
            pendingImport = null;
        }
        // Already cleared from the field, so a file deleted since delivery is discarded for good
        // and reported as {pending: false}; a live import returns filePath, fileName, size and
        // source with no "pending" key.
        if (pending == null || !new File(pending.filePath).exists()) {
            JSObject r = new JSObject();
            r.put("pending", false);
            call.resolve(r);
            return;
        }
        call.resolve(pending.toJSObject());
    }

    @PluginMethod
    public void clearPendingImport(PluginCall call) {
        synchronized (LOCK) {
            pendingImport = null;
        }
        // Removes only the fixed cache file MainActivity writes; a file at an exported path is
        // left on disk.
        File cache = new File(getContext().getCacheDir(), "pending_import.zip");
        if (cache.exists()) cache.delete();
        call.resolve();
    }

    @PluginMethod
    public void getLauncherTemplate(PluginCall call) {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        String active = DEFAULT_TEMPLATE_ID;
        for (Map.Entry<String, String> entry : LAUNCHER_ALIASES.entrySet()) {
            ComponentName cn = new ComponentName(context, entry.getValue());
            int state = pm.getComponentEnabledSetting(cn);
            // Only an explicit ENABLED state counts; if two are enabled, e.g. star_bubble and
            // warm_moon, star_bubble wins because it is inserted first.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                active = entry.getKey();
                break;
            }
        }
        JSObject r = new JSObject();
        r.put("templateId", active);
        call.resolve(r);
    }

    @PluginMethod
    public void setLauncherTemplate(PluginCall call) {
        String templateId = call.getString("templateId");
        // An unknown or missing ID is rejected before any component state changes.
        if (templateId == null || !LAUNCHER_ALIASES.containsKey(templateId)) {
            call.reject("未知的图标模板");
            return;
        }
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        String target = LAUNCHER_ALIASES.get(templateId);
        // Enabling the target before disabling the rest keeps at least one entry enabled between
        // calls, and DONT_KILL_APP keeps the process running.
        pm.setComponentEnabledSetting(
            new ComponentName(context, target),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        );
        for (Map.Entry<String, String> entry : LAUNCHER_ALIASES.entrySet()) {
            if (!entry.getKey().equals(templateId)) {
                pm.setComponentEnabledSetting(
                    new ComponentName(context, entry.getValue()),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                );
            }
        }
        JSObject r = new JSObject();
        r.put("templateId", templateId);
        call.resolve(r);
    }

    @PluginMethod
    public void openInSystemBrowser(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("链接为空");
            return;
        }
        String trimmed = url.trim();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            call.reject("仅支持打开 http 或 https 链接");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trimmed));
        // BROWSABLE limits the match to activities that accept browsable links; NEW_TASK is needed
        // because getContext may not be an activity.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException ex) {
            // Reached when no installed activity can handle the link.
            call.reject("未找到可用的系统浏览器", ex);
        }
    }

    @PluginMethod
    public void getAppVersion(PluginCall call) {
        JSObject r = new JSObject();
        try {
            Context context = getContext();
            // getLongVersionCode reads the long version code on every API level; a null
            // versionName becomes "1.0".
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            r.put("versionName", info.versionName != null ? info.versionName : "1.0");
            r.put("versionCode", PackageInfoCompat.getLongVersionCode(info));
        } catch (Exception e) {
            // A failed lookup returns these fixed values instead of rejecting.
            r.put("versionName", "1.1");
            r.put("versionCode", 2L);
        }
        call.resolve(r);
    }

    /**
     * An immutable record of one import; toJSObject gives the shape JS receives from the event,
     * the export result and consumePendingImport.
     */
    private static final class PendingImport {
        final String filePath;
        final String fileName;
        final long size;
        final String source;

        PendingImport(String filePath, String fileName, long size, String source) {
            this.filePath = filePath;
            this.fileName = fileName;
            this.size = size;
            this.source = source;
        }

        JSObject toJSObject() {
            JSObject obj = new JSObject();
            obj.put("filePath", filePath);
            obj.put("fileName", fileName);
            obj.put("size", size);
            obj.put("source", source);
            return obj;
        }
    }
}
