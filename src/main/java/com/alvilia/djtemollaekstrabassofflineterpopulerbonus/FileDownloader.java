package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the IntentService worker
 * thread, asking for ACCEPT_HEADER and refusing UNACCEPTABLE_MIME_TYPES. Every reply carries the
 * request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, at most twice a second),
 * then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 *
 * CANCEL is caught in onStartCommand, which runs on the main thread while a download may be
 * running: it marks FROM_URI, and the download of that URI stops at its next read (its part file
 * deleted), or before it starts if still queued. When the CANCEL intent reaches onHandleIntent and
 * no download took the mark, it answers CANCELLED itself, so each CANCEL gets one CANCELLED.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.";
    private static final String EXTRA = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.";

    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ((PREFIX + "action.CANCEL").equals(intent.getAction()) || cancelledUris.contains(uri)) {
            if (cancelledUris.remove(uri)) {
                broadcaster.sendBroadcast(reply("CANCELLED", intent));
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(uri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(uri + ": " + type);
            }
            broadcaster.sendBroadcast(reply("DOWNLOADING", intent));
            long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long progressTime = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelledUris.remove(uri)) {
                        out.close();
                        new File(toPath).delete();
                        broadcaster.sendBroadcast(reply("CANCELLED", intent));
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        progressTime = System.currentTimeMillis();
                        broadcaster.sendBroadcast(reply("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            broadcaster.sendBroadcast(reply("DOWNLOADED", intent));
        } catch (IOException e) {
            broadcaster.sendBroadcast(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(String name, Intent request) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
