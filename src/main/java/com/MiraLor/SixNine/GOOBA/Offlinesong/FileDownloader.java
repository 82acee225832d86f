/*
 * Handles each start intent on the IntentService worker. It broadcasts DOWNLOADING, opens an HTTP
 * connection to FROM_URI with an optional Accept header, and rejects codes outside 2xx and listed
 * MIME types. It then streams the body to TO_PATH, broadcasting PROGRESS as it goes. The result is
 * exactly one of DOWNLOADED, ERROR with ERROR_MESSAGE, or CANCELLED, and a file whose copy did not
 * finish is deleted. The volatile destroyed flag, set by onDestroy on the main thread, is what
 * stops a copy in progress.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time on a worker thread. Every broadcast carries
 * all the extras of the intent the download was started with.
 */
public class FileDownloader extends IntentService {

    // At most one PROGRESS broadcast in this time, so the notification is not flooded.
    private static final long PROGRESS_INTERVAL_MS = 500;

    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sent before connecting, so a receiver sees DOWNLOADING even for a request that fails at
        // once.
        send(reply(intent, "DOWNLOADING"));
        File toFile = new File(intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TO_PATH"));
        String error = null;
        boolean copied = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.UNACCEPTABLE_MIME_TYPES");
            // Any code outside 200 to 299, such as 404, is an error, and no body is read.
            if (code < 200 || code > 299) {
                error = getString(R.string.download_http_error, code);
            } else if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error = getString(R.string.download_unacceptable_type, type);
            } else {
                try {
                    copied = copy(intent, connection, toFile);
                } finally {
                    // No partial file is left, whether cancelled or failed.
                    if (!copied) {
                        // Also reached when copy throws, before the outer catch records the error.
                        toFile.delete();
                    }
                }
            }
        } catch (IOException e) {
            // Covers malformed URLs, connection failures, and read or write errors, including
            // those thrown inside copy.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // copied wins over everything else. With neither copied nor an error, the only way here is
        // a copy stopped by destroyed, which is answered as CANCELLED.
        if (copied) {
            send(reply(intent, "DOWNLOADED"));
        } else if (error != null) {
            send(reply(intent, "ERROR").putExtra(
                    "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.ERROR_MESSAGE", error));
        } else {
            send(reply(intent, "CANCELLED"));
        }
    }

    // Returns false when the service was destroyed before the copy ended.
    private boolean copy(Intent intent, HttpURLConnection connection, File toFile) throws IOException {
        // The value is -1 when the server sends no length, and it is passed on unchanged as
        // TOTAL_BYTES.
        long totalBytes = connection.getContentLengthLong();
        long numBytes = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(toFile)) {
            // destroyed is tested before each read, so a read that is already blocked finishes and
            // its bytes are written before the loop stops.
            for (int read; !destroyed && (read = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, read);
                numBytes += read;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always reports. After that there is
                // at most one PROGRESS per 500 ms, and the last bytes may go unreported.
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    send(reply(intent, "PROGRESS")
                            .putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.PROGRESS_BYTES", numBytes)
                            .putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TOTAL_BYTES", totalBytes));
                }
            }
        }
        // A destroy after the last read but before this line also counts as cancelled, and the
        // complete file is then deleted.
        return !destroyed;
    }

    private Intent reply(Intent startIntent, String action) {
        // putExtras copies every start extra, so FROM_URI and TO_PATH reach every receiver.
        return new Intent("com.MiraLor.SixNine.GOOBA.Offlinesong.FileDownloader.broadcast." + action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(startIntent);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
