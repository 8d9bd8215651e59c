/*
 * Drives MainActivity under Robolectric and calls its DeepSeekBridge plugin through the Bridge,
 * the way the web UI does. Each resolve or reject goes into a list that a test inspects: data
 * comes back as a JSONObject, a reject as its message string. await idles the main looper and
 * polls, because imports and downloads finish on background threads and post back to the UI
 * thread. importWhileRunning registers a zipReady listener before handing over a new intent, since
 * an event with no listener is lost. The tests cover launcher aliases, intent and share imports,
 * the pending-import record, the export assistant against a local HTTP server, cookie clearing,
 * browser links and the app version.
 */
package com.galvetor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Drives each native call from MainActivity, calling its bridge as the web UI does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Component names of the launcher aliases; assertOnlyEnabled expects exactly one of them
     * enabled and the rest disabled.
     */
    private static final String[] ALIASES = {"LauncherDeepWhale", "LauncherStarBubble",
        "LauncherWarmMoon", "LauncherSakuraHeart", "LauncherAuroraTeal", "LauncherObsidianGlow"};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Started as the launcher does; a test may start another. */
    @Before
    public void start() {
        // Every test begins from a launcher start; a test that needs an import intent calls start
        // again, which replaces controller and activity.
        start(launcherIntent());
        // The pending record is static: drop what an earlier test left.
        resolved("clearPendingImport");
    }

    private void start(Intent intent) {
        // setup drives the activity through create, start and resume, so the bridge and its
        // plugins exist when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.galvetor.app");
    }

    /** Everything the call got back: resolved data, or reject messages. */
    private List<Object> call(String method, JSObject data) {
        // A thread-safe list, because some answers arrive from background threads while await
        // reads the list on the test thread.
        List<Object> answers = new CopyOnWriteArrayList<>();
        activity.getBridge().callPluginMethod("DeepSeekBridge", method,
            new PluginCall(data, (result, error) -> answers.add(error != null ? error : result)));
        return answers;
    }

    private Object answer(String method, JSObject data) {
        List<Object> answers = call(method, data);
        // Exactly one answer by the time callPluginMethod returns, so answer only suits methods
        // that reply before returning; a later reply fails here with a size of 0.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private JSONObject resolved(String method) {
        // If the method rejected, the answer is a String and this cast throws ClassCastException.
        return (JSONObject) answer(method, new JSObject());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 10 ms sleep give roughly five seconds before failing; idling first
        // runs whatever the background work posted to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * A real ZIP with one conversations.json entry holding an empty JSON array; the non-ZIP test
     * relies on this being accepted where plain text is not.
     */
    private File zipFile(String name) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("conversations.json"));
            zip.write("[]".getBytes());
        }
        return file;
    }

    /** Hands the intent to the running activity and returns the zipReady event it sends. */
    private JSONObject importWhileRunning(Intent intent) throws InterruptedException {
        // The listener must exist before the intent arrives; the check for exactly one event also
        // proves that no second event followed.
        List<Object> events = call("addListener", new JSObject().put("eventName", "zipReady"));
        controller.newIntent(intent);
        await(() -> !events.isEmpty());
        assertEquals(1, events.size());
        return (JSONObject) events.get(0);
    }

    private void assertImported(JSONObject record, File source, String fileName) throws Exception {
        // Every import lands in the cache as pending_import.zip, whatever name the source had.
        File cached = new File(activity.getCacheDir(), "pending_import.zip");
        assertEquals(cached.getAbsolutePath(), record.getString("filePath"));
        assertEquals(fileName, record.getString("fileName"));
        assertEquals(source.length(), record.getLong("size"));
        assertEquals("intent", record.getString("source"));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void launcherOpensMainActivityAndItsBridge() throws Exception {
        // Only the enabled alias answers the launcher intent; on a fresh install that is
        // LauncherDeepWhale, which targets MainActivity and matches the deep_whale template.
        List<ResolveInfo> launchers = activity.getPackageManager().queryIntentActivities(launcherIntent(), 0);
        assertEquals(1, launchers.size());
        assertEquals("com.galvetor.app.LauncherDeepWhale", launchers.get(0).activityInfo.name);
        assertEquals(MainActivity.class.getName(), launchers.get(0).activityInfo.targetActivity);
        assertEquals("deep_whale", resolved("getLauncherTemplate").getString("templateId"));
    }

    @Test
    public void zipThatStartsTheAppIsImportedOnce() throws Exception {
        File zip = zipFile("my_data.zip");
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip)));
        // The copy runs in the background; consume gives {pending:false} until it lands.
        JSONObject[] record = new JSONObject[1];
        // The array carries the latest answer out of the lambda; polling stops once the record has
        // filePath, which means the copy has finished.
        await(() -> (record[0] = resolved("consumePendingImport")).has("filePath"));
        assertImported(record[0], zip, "my_data.zip");
        // consumePendingImport hands the record over only once; the second call already reports
        // pending false.
        assertFalse(resolved("consumePendingImport").getBoolean("pending"));
        // Rebuilt with the same intent, as when the screen turns, it imports nothing again.
        controller.recreate();
        // The rebuilt activity sees the same ACTION_VIEW intent; the sleep gives any copy it
        // started time to land before asserting that nothing is pending.
        Thread.sleep(500);
        assertFalse(resolved("consumePendingImport").getBoolean("pending"));
    }

    @Test
    public void zipOpenedWhileRunningGoesToListenersAndOtherFilesDoNot() throws Exception {
        // A .zip name over plain text, which the import must drop rather than announce.
        File notZip = new File(activity.getFilesDir(), "notes.zip");
        Files.write(notZip.toPath(), "plain text".getBytes());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(notZip)));
        File zip = zipFile("chat_export.zip");
        // Copies run in order, so the one event proves the non-ZIP was dropped.
        JSONObject event = importWhileRunning(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip)));
        assertImported(event, zip, "chat_export.zip");
    }

    @Test
    public void sharedZipTakesTheDisplayName() throws Exception {
        File zip = zipFile("blob");
        // Registers the provider under the authority in the URI below; its last segment, blob,
        // names the file openFile serves.
        Robolectric.setupContentProvider(SharedFileProvider.class, "com.galvetor.app.test");
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.galvetor.app.test/blob"));
        // The imported name is the provider's DISPLAY_NAME, shared_export.zip, not blob from the
        // URI.
        assertImported(importWhileRunning(send), zip, "shared_export.zip");
    }

    @Test
    public void pendingImportGoneWhenFileVanishesOrCleared() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(zipFile("a.zip")));
        // Deleting the cached file behind the record makes consumePendingImport report pending
        // false, not a record for a missing file.
        assertTrue(new File(importWhileRunning(view).getString("filePath")).delete());
        assertFalse(resolved("consumePendingImport").getBoolean("pending"));

        // The same intent imports again, and clearPendingImport must delete the cached file as
        // well as the record.
        File cached = new File(importWhileRunning(view).getString("filePath"));
        resolved("clearPendingImport");
        assertFalse(cached.exists());
        assertFalse(resolved("consumePendingImport").getBoolean("pending"));
    }

    @Test
    public void exportAssistantReturnsTheDownloadedZipOrCancels() throws Exception {
        // No autoGuide given; a RESULT_CANCELED with no data must resolve with cancelled true
        // rather than reject.
        List<Object> cancelled = call("openExportAssistant", new JSObject());
        // getNextStartedActivityForResult removes the intent from the queue, and receiveResult
        // delivers the result under the request code that was recorded for that intent.
        Intent leftIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(leftIntent, Activity.RESULT_CANCELED, null);
        assertTrue(((JSONObject) cancelled.get(0)).getBoolean("cancelled"));

        List<Object> answers = call("openExportAssistant", new JSObject().put("autoGuide", true));
        Intent exportIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeepSeekExportActivity.class.getName(), exportIntent.getComponent().getClassName());
        assertTrue(exportIntent.getBooleanExtra("autoGuide", false));

        byte[] zip = Files.readAllBytes(zipFile("served.zip").toPath());
        // Plays the export site: the ZIP only for the logged-in session.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean loggedIn = "session=abc".equals(exchange.getRequestHeaders().getFirst("Cookie"));
            // A length of -1 sends no body; the 403 makes the activity's getInputStream throw
            // IOException, which is the failure path.
            exchange.sendResponseHeaders(loggedIn ? 200 : 403, loggedIn ? zip.length : -1);
            if (loggedIn) exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/export/deepseek_data.zip";
            DeepSeekExportActivity export =
                Robolectric.buildActivity(DeepSeekExportActivity.class, exportIntent).setup().get();
            // The content frame holds the root LinearLayout that setContentView installed.
            ViewGroup root = (ViewGroup) ((ViewGroup) export.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(2, root.getChildCount()); // guide text above the page
            WebView web = (WebView) root.getChildAt(1);

            // Not logged in: refused, the page stays.
            shadowOf(web).getDownloadListener().onDownloadStart(url, "ua", null, "application/zip", zip.length);
            // The failure toast is the sign that the refused download finished.
            await(() -> ShadowToast.getLatestToast() != null);
            assertFalse(export.isFinishing());

            // Stored for the exact URL, so getCookie returns session=abc, the header value the
            // server checks for.
            CookieManager.getInstance().setCookie(url, "session=abc");
            shadowOf(web).getDownloadListener().onDownloadStart(url, "ua", null, "application/zip", zip.length);
            await(export::isFinishing);
            ShadowActivity shadowExport = shadowOf(export);
            // Hands the export's result back to MainActivity, as the system would when the export
            // activity finishes.
            shadowOf(activity).receiveResult(exportIntent, shadowExport.getResultCode(), shadowExport.getResultIntent());
        } finally {
            // Stopped in finally so the server never outlives the test, even when an assertion
            // fails.
            server.stop(0);
        }
        JSONObject result = (JSONObject) answers.get(0);
        // With no Content-Disposition, the name comes from the URL path.
        assertEquals("deepseek_data.zip", result.getString("fileName"));
        assertEquals(zip.length, result.getLong("size"));
        assertEquals("export_webview", result.getString("source"));
        assertArrayEquals(zip, Files.readAllBytes(new File(result.getString("filePath")).toPath()));
        // The export result is also kept as the pending import, so consumePendingImport returns
        // the very same JSON.
        assertEquals(result.toString(), resolved("consumePendingImport").toString());
    }

    @Test
    public void clearExportWebSessionRemovesCookies() throws Exception {
        CookieManager.getInstance().setCookie("https://chat.deepseek.com/", "session=abc");
        List<Object> answers = call("clearExportWebSession", new JSObject());
        // The reply comes later, not during the call, so the test waits for it before checking
        // that the cookie is gone.
        await(() -> !answers.isEmpty());
        assertNull(CookieManager.getInstance().getCookie("https://chat.deepseek.com/"));
    }

    private void assertOnlyEnabled(String alias) {
        PackageManager pm = activity.getPackageManager();
        for (String name : ALIASES) {
            // Both states must be set explicitly; the default state of a component fails this
            // check.
            int state = pm.getComponentEnabledSetting(new ComponentName(activity, "com.galvetor.app." + name));
            assertEquals(name, name.equals(alias) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state);
        }
    }

    @Test
    public void launcherTemplateSwitchesAliases() throws Exception {
        answer("setLauncherTemplate", new JSObject().put("templateId", "warm_moon"));
        assertOnlyEnabled("LauncherWarmMoon");
        assertEquals("warm_moon", resolved("getLauncherTemplate").getString("templateId"));

        // An unknown template id is rejected with its message and leaves the enabled alias as it
        // was.
        assertEquals("未知的图标模板", answer("setLauncherTemplate", new JSObject().put("templateId", "neon")));
        assertOnlyEnabled("LauncherWarmMoon");
    }

    @Test
    public void openInSystemBrowserTakesOnlyWebLinks() {
        // The spaces around the link are trimmed before the browser intent is built.
        answer("openInSystemBrowser", new JSObject().put("url", " https://example.com/a "));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/a", browser.getDataString());

        // A missing url and a non-web scheme each reject before any activity is started.
        assertEquals("链接为空", answer("openInSystemBrowser", new JSObject()));
        assertEquals("仅支持打开 http 或 https 链接",
            answer("openInSystemBrowser", new JSObject().put("url", "file:///sdcard/a.zip")));
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // gives the no-browser reject.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("未找到可用的系统浏览器",
            answer("openInSystemBrowser", new JSObject().put("url", "http://example.com")));
    }

    @Test
    public void appVersionComesFromTheManifest() throws Exception {
        JSONObject version = resolved("getAppVersion");
        // Values from the manifest of the build under test.
        assertEquals("1.1", version.getString("versionName"));
        assertEquals(2, version.getLong("versionCode"));
    }

    /** Another app's provider: names the file it shares only through DISPLAY_NAME. */
    public static class SharedFileProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection and selection are ignored: every query gives one row whose only
            // column is the display name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"shared_export.zip"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Serves a file from this app's own files directory, chosen by the URI's last segment
            // and opened read-only.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }

        // Not reached by an import.
        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
