/*
 * Requests run one by one on the IntentService worker thread. Cancels are recorded at once in
 * cancelTimes from onStartCommand and checked before connecting, before each read, and after the
 * copy. A download connects, checks the MIME type against UNACCEPTABLE_MIME_TYPES, then copies to
 * TO_PATH with throttled progress. It ends in DOWNLOADED, CANCELLED or ERROR, and a cancelled or
 * failed copy deletes the file.
 */
package com.elrizo.RomanticSongs2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step as a
 * broadcast carrying the request's extras. CANCEL is taken in onStartCommand, so it reaches a
 * running download: it cancels the URI's downloads requested up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.elrizo.RomanticSongs2019.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.elrizo.RomanticSongs2019.FileDownloader.broadcast.";
    private static final String EXTRA = "com.elrizo.RomanticSongs2019.extra.";

    /**
     * Maps each URI to its latest cancel time; a later cancel for the same URI replaces the
     * earlier time. It is concurrent because onStartCommand writes it while the worker thread
     * reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP, the cancel takes the current time, so it covers every request
            // for that URI made up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL intent is still queued and later reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request at 1000 is cancelled by a cancel at 1000 or 1500, but not by one at 900. A
        // request without a TIMESTAMP counts as 0, so any cancel for its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent event(String name, Intent request) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // The file is made before the try so the catch can delete whatever was written.
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
            if (isCancelled(intent)) {
                send(event("CANCELLED", intent));
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            try {
                InputStream in = connection.getInputStream();
                // String.valueOf turns a missing content type into the text null instead of a null
                // reference.
                String type = String.valueOf(connection.getContentType());
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, lower-cased, so
                // "Text/HTML; charset=utf-8" becomes "text/html". The refused list must hold
                // lower-case types.
                if (refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    send(event("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE",
                            "Unacceptable content type: " + type));
                    return;
                }
                send(event("DOWNLOADING", intent));
                // This is -1 when the server sends no length, and it goes out unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                // Starting at 0 means the first chunk always reports progress; after that, at most
                // one PROGRESS is sent per 500 ms.
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                try (OutputStream out = new FileOutputStream(file)) {
                    // Cancel is checked before each read, so a cancel stops the copy within one 8
                    // KB chunk.
                    for (int n; !isCancelled(intent) && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (System.currentTimeMillis() - lastProgress >= 500) {
                            lastProgress = System.currentTimeMillis();
                            send(event("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
                // The loop also ends on cancel, so this is checked again. A cancel that arrives
                // after the last read still deletes the finished file.
                if (isCancelled(intent)) {
                    file.delete();
                    send(event("CANCELLED", intent));
                }
                else {
                    send(event("DOWNLOADED", intent));
                }
            } finally {
                // This runs on every way out, including the refused-type return.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including an HTTP error status that getInputStream throws, removes the
            // file and reports the exception's text.
            file.delete();
            send(event("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        }
    }
}
