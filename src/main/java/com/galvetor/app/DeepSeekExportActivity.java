/*
 * Hosts a WebView on the export site and catches the file that the page starts to download. The
 * WebView's download listener passes the link to download. download fetches it again on a single
 * background thread, sending the page's cookies and user agent, and writes it into the cache
 * directory. Success finishes the activity with the file's path, name and size. Failure deletes
 * the partial file and shows a toast. The user agent is read on the UI thread before the task is
 * queued, so the background task never touches the WebView, which onDestroy destroys after
 * stopping the executor.
 */
package com.galvetor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the export site so the user can log in and export; the ZIP that the page downloads is
 * saved to the cache and returned as filePath, fileName and fileSize. Back returns
 * RESULT_CANCELED.
 */
public class DeepSeekExportActivity extends Activity {

    private static final String EXPORT_URL = "https://chat.deepseek.com/";

    /**
     * One thread, so a second download started before the first ends waits its turn instead of
     * writing at the same time.
     */
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, so R needs no layout or ids.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // An absent extra counts as true, so the guide text is shown unless the caller passes
        // autoGuide false.
        if (getIntent().getBooleanExtra("autoGuide", true)) {
            TextView guide = new TextView(this);
            guide.setText("请登录后在网站的设置中导出数据，导出的 ZIP 会自动返回应用。");
            // 12 dp turned into pixels, for example 24 px at a density of 2.0.
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            guide.setPadding(pad, pad, pad, pad);
            root.addView(guide);
        }
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Keeps the site's own links inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        // The listener's own userAgent and length are not passed on; download reads the user agent
        // from the WebView settings instead.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) ->
            download(url, contentDisposition, mimetype));
        // Height 0 with weight 1 lets the WebView take all the height left under the optional
        // guide.
        root.addView(webView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        webView.loadUrl(EXPORT_URL);
    }

    @Override
    protected void onDestroy() {
        // download has already read everything it needs from the WebView on the UI thread, so
        // destroying the WebView next leaves a queued task unaffected.
        downloadExecutor.shutdownNow();
        webView.destroy();
        super.onDestroy();
    }

    private void download(String url, String contentDisposition, String mimetype) {
        // The export link needs the logged-in session, so the page's cookies go with the request.
        String cookies = CookieManager.getInstance().getCookie(url);
        String userAgent = webView.getSettings().getUserAgentString();
        // The name comes from Content-Disposition, else from the URL path; with no disposition, a
        // link ending in /export/deepseek_data.zip gives deepseek_data.zip.
        String guessed = URLUtil.guessFileName(url, contentDisposition, mimetype);
        // pending_import.zip is MainActivity's file, which clearPendingImport deletes.
        String fileName = "pending_import.zip".equals(guessed) ? "export_" + guessed : guessed;
        File dest = new File(getCacheDir(), fileName);
        downloadExecutor.execute(() -> {
            try {
                URLConnection conn = new URL(url).openConnection();
                // getCookie gives null when the URL has no cookies; the request then goes out
                // without them, a site that demands a session refuses it, and getInputStream
                // throws into the catch below.
                if (cookies != null) conn.setRequestProperty("Cookie", cookies);
                conn.setRequestProperty("User-Agent", userAgent);
                // append false truncates, so a file already in the cache under the same name is
                // overwritten rather than extended.
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(dest, false)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                // The size is read after both streams have closed, so it counts every written
                // byte.
                Intent data = new Intent()
                    .putExtra("filePath", dest.getAbsolutePath())
                    .putExtra("fileName", fileName)
                    .putExtra("fileSize", dest.length());
                // setResult and finish must run on the UI thread, not on the executor's thread.
                runOnUiThread(() -> {
                    setResult(RESULT_OK, data);
                    finish();
                });
            } catch (IOException e) {
                // A malformed link throws MalformedURLException, which is an IOException, so it
                // also ends here; deleting leaves no half-written file in the cache.
                dest.delete();
                // The page stays open so the user can try again.
                runOnUiThread(() -> Toast.makeText(this, "下载失败，请重试", Toast.LENGTH_SHORT).show());
            }
        });
    }
}
