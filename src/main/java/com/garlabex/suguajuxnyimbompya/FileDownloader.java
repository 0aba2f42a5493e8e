/*
 * Runs each start intent as one download from FROM_URI into TO_PATH on the IntentService worker
 * thread. The body is written first to TO_PATH plus ".part", and that file is renamed only once
 * the whole body has arrived. Every outcome goes out as a local broadcast whose action is the
 * BROADCAST prefix plus the outcome name, carrying all the request's extras so receivers can match
 * it to their request. Cancellation is shared state: onStartCommand, on the main thread, records a
 * cancel time per uri in a concurrent map, and the worker checks it before starting and between
 * buffer reads.
 */
package com.garlabex.suguajuxnyimbompya;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the start extras. The
 * CANCEL action is handled at once in onStartCommand: it stops the download of its uri that is
 * running or queued.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.garlabex.suguajuxnyimbompya.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.garlabex.suguajuxnyimbompya.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key, as in EXTRA + "FROM_URI"; senders and receivers must use the same
     * full keys.
     */
    static final String EXTRA = "com.garlabex.suguajuxnyimbompya.extra.";

    /**
     * Limits PROGRESS broadcasts to at most one per half second, so a fast download does not flood
     * receivers.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Cancel time per uri; a download started no later than that is cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time, which cancels every download
                // of that uri started up to this moment.
                cancelTimes.put(fromUri,
                        intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel request is queued too (and ignored there), so the service stops only after
        // its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its uri (always a time >=
        // 0) cancels it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            // The cancel is used up here, so a later request for the same uri starts normally.
            cancelTimes.remove(fromUri);
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        // An existing target counts as done unless OVERWRITE is set, and no network request is
        // made.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }

        broadcast(intent, "DOWNLOADING");
        // Writing to a separate part file means a half-written download never appears at TO_PATH;
        // the finally block deletes whatever part file is left.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status outside 200–299, such as 404, is
            // reported as an error and the body is not read.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + fromUri);
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Only the media type before any parameters counts, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". A response without Content-Type skips the barred-type
                // check.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> barred =
                        intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (barred != null) {
                    for (String type : barred) {
                        if (mimeType.equalsIgnoreCase(type)) {
                            broadcastError(intent, "Unacceptable type " + mimeType + ": " + fromUri);
                            return;
                        }
                    }
                }
            }
            if (copy(intent, connection, part, fromUri, timestamp)) {
                // An existing target is deleted first because File.renameTo may not replace an
                // existing file. If either step fails, an IOException is thrown and becomes an
                // ERROR broadcast.
                if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                    throw new IOException("Cannot write " + toPath);
                }
                broadcast(intent, "DOWNLOADED");
            } else {
                broadcast(intent, "CANCELLED");
            }
        } catch (IOException | RuntimeException e) {
            // Runtime failures, such as a uri whose connection fails the HttpURLConnection cast,
            // are also reported as ERROR, with the exception's text as the message.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path: after a successful rename the part file no longer exists;
            // otherwise this removes the partial data.
            part.delete();
            // Clears this uri's cancel whatever the outcome, so it cannot affect a later request.
            cancelTimes.remove(fromUri);
        }
    }

    /** Copies the body to the part file; false when cancelled on the way. */
    private boolean copy(Intent intent, HttpURLConnection connection, File part, String fromUri,
            long timestamp) throws IOException {
        // getContentLength is -1 when the server sends no length, and that -1 is passed on as
        // TOTAL_BYTES.
        long total = connection.getContentLength();
        long done = 0;
        // Starting at 0 makes the first chunk always send a progress report.
        long lastReport = 0;
        byte[] buffer = new byte[16384];
        File parent = part.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked before each write, so a cancel takes effect within one 16 KiB buffer;
                // returning inside try-with-resources still closes both streams.
                if (isCancelled(fromUri, timestamp)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    Intent progress = new Intent(BROADCAST + "PROGRESS");
                    // The progress intent carries the request's extras plus the byte counts, for
                    // example PROGRESS_BYTES 49152 of TOTAL_BYTES 1000000.
                    progress.putExtras(intent);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress);
                }
            }
        }
        // A cancel that arrives after the last read still turns a complete body into CANCELLED.
        return !isCancelled(fromUri, timestamp);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A download is cancelled when the cancel time is not earlier than its start. A cancel at
        // 1000 stops a request stamped 1000 or 900, but not one stamped 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.putExtras(request);
        send(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtras(request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Once this category is set, only receivers whose IntentFilter includes CATEGORY_DEFAULT
        // match the broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
