/*
 * The entry activity registers the bridge plugin and receives ZIP files through VIEW or SEND
 * intents. Each incoming URI is copied on a single worker thread into a temporary cache file and
 * checked for the ZIP signature. A file that passes is renamed to pending_import.zip and passed to
 * DeepSeekBridgePlugin.deliverPendingZip, which stores it and notifies JS if the plugin is loaded.
 * Because the executor has one thread, copies run one at a time and never write the temp file at
 * once; it is shut down with the activity.
 */
package com.galvetor.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.core.content.IntentCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BridgeActivity {

    private final ExecutorService intentExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to precede super.onCreate, which builds the bridge and loads registered
        // plugins.
        registerPlugin(DeepSeekBridgePlugin.class);
        super.onCreate(savedInstanceState);
        // A rebuilt activity keeps its intent, which was handled already.
        if (savedInstanceState == null) handleIncomingIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the latest intent rather than the launch one.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    public void onDestroy() {
        intentExecutor.shutdownNow();
        super.onDestroy();
    }

    private void handleIncomingIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        Uri data = null;
        // VIEW carries the URI in its data and SEND in EXTRA_STREAM; any other action is ignored.
        if (Intent.ACTION_VIEW.equals(action)) {
            data = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            data = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class);
        }
        if (data == null) return;
        Uri uri = data;

        intentExecutor.execute(() -> {
            // Copying into a temporary file first means the existing pending_import.zip is
            // replaced only after a full copy passes the ZIP check.
            File temp = new File(getCacheDir(), "pending_import.tmp");
            File dest = new File(getCacheDir(), "pending_import.zip");
            String displayName;
            try {
                ContentResolver resolver = getContentResolver();
                displayName = queryDisplayName(resolver, uri);
                try (InputStream in = resolver.openInputStream(uri);
                     FileOutputStream out = new FileOutputStream(temp, false)) {
                    if (in == null) return;
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    out.flush();
                }
                if (!isZipFile(temp)) {
                    temp.delete();
                    return;
                }
                if (dest.exists()) dest.delete();
                // If the rename fails, nothing is delivered, and the old destination is already
                // deleted.
                if (!temp.renameTo(dest)) return;
                DeepSeekBridgePlugin.deliverPendingZip(dest, displayName, "intent");
            } catch (Exception ignored) {
                // Any failure drops this import and removes the partial copy.
                if (temp.exists()) temp.delete();
            }
        });
    }

    /**
     * Prefers the provider's DISPLAY_NAME, then the text after the last '/' of the last path
     * segment (e.g. "Download/data.zip" gives "data.zip"), then the default name.
     */
    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String name = cursor.getString(idx);
                    if (!TextUtils.isEmpty(name)) return name;
                }
            }
        } catch (Exception ignored) {}
        String path = uri.getLastPathSegment();
        if (!TextUtils.isEmpty(path)) {
            int slash = path.lastIndexOf('/');
            return slash >= 0 ? path.substring(slash + 1) : path;
        }
        return "deepseek_data.zip";
    }

    private static boolean isZipFile(File file) {
        // Checks for a ZIP local file header, "PK" 0x03 0x04, in the first four bytes; files
        // shorter than four bytes fail.
        if (file == null || !file.exists() || file.length() < 4) return false;
        byte[] head = new byte[4];
        try (FileInputStream fis = new FileInputStream(file)) {
            if (fis.read(head) != 4) return false;
            return head[0] == 'P' && head[1] == 'K' && head[2] == 0x03 && head[3] == 0x04;
        } catch (IOException ignored) {
            return false;
        }
    }
}
