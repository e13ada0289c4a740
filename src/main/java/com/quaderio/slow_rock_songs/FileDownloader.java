/*
 * An IntentService that downloads each request's FROM_URI to TO_PATH on its single worker thread,
 * one request after another, and answers with local broadcasts named after each step. Cancel
 * intents are caught in onStartCommand on the main thread and recorded in cancelTimes by URI. The
 * worker checks that map before it connects, after each read and once the stream ends. So a cancel
 * stops every queued or running request for that URI whose TIMESTAMP is not later than the cancel.
 * Bytes go to TO_PATH plus ".part" and are renamed only when complete.
 */
package com.quaderio.slow_rock_songs;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. It broadcasts DOWNLOADING, PROGRESS, and
 * then one of DOWNLOADED, CANCELLED and ERROR; every reply carries the extras of its request.
 * A CANCEL action for FROM_URI stops its download.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA_PREFIX = "com.quaderio.slow_rock_songs.extra.";
    private static final String ACTION_CANCEL = "com.quaderio.slow_rock_songs.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.quaderio.slow_rock_songs.FileDownloader.broadcast.";
    /**
     * Progress is broadcast at most once per this many milliseconds, however many chunks arrive in
     * between.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // The time of the last cancel of each URI. It stops the downloads requested before it.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, as onHandleIntent would only see it after the download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (from != null) {
                // A cancel without a TIMESTAMP extra takes the current time, so it stops every
                // request for that URI stamped up to now.
                cancelTimes.put(from, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent drops it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request counts as cancelled when the last cancel for its URI is at or after its own time.
     * For example, a cancel at 1000 stops a request stamped 900 or 1000 but not one stamped 1100.
     */
    private boolean isCancelled(String from, long requestTime) {
        Long cancelTime = cancelTimes.get(from);
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void reply(String broadcast, Intent request) {
        Intent reply = new Intent(BROADCAST_PREFIX + broadcast);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied into the reply, so listeners can match a reply to
        // its request by FROM_URI, TO_PATH or any other extra.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String from = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String to = request.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // A request without a TIMESTAMP gets 0, so any cancel ever recorded for its URI stops it.
        long requestTime = request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        if (isCancelled(from, requestTime)) {
            reply("CANCELLED", request);
            return;
        }
        reply("DOWNLOADING", request);
        // The file is written under a temporary name, so no partial file is left at TO_PATH.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 is turned into an IOException and ends in an ERROR
            // broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lower-cased, so "text/html;
            // charset=utf-8" is checked as "text/html". The list entries must be lower case and
            // carry no parameters to match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // An unknown length is reported by the connection as -1 and is sent as 0 in
            // TOTAL_BYTES.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long progressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; on a cancel the
                // loop breaks and leaves a partial ".part" file.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(from, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // progressTime starts at 0, so the first chunk always sends PROGRESS. After
                    // that, a chunk at 300 ms after the last report sends none and one at 500 ms
                    // does.
                    if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLIS) {
                        progressTime = System.currentTimeMillis();
                        Intent progress = new Intent(request);
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                        reply("PROGRESS", progress);
                    }
                }
            }
            // Checked again after the loop, because the loop may have broken on a cancel or the
            // cancel may have come after the last read.
            if (isCancelled(from, requestTime)) {
                part.delete();
                reply("CANCELLED", request);
                return;
            }
            File target = new File(to);
            // The old target is deleted first, so the rename can replace a file already cached at
            // TO_PATH.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + to);
            }
            reply("DOWNLOADED", request);
        } catch (IOException e) {
            // Any partial file is removed, so an error leaves nothing behind under the temporary
            // name.
            part.delete();
            Intent error = new Intent(request);
            // toString gives the exception class and its message, such as the status line or the
            // rejected content type.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString());
            reply("ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
