/*
 * Downloads one requested URI to a file for AudioCacheService, reporting progress and the outcome
 * as broadcasts that echo the request's extras. handleNow records a CANCEL with its timestamp as
 * soon as it arrives and may disconnect the running connection. handle, run one request at a time,
 * checks that record before connecting, after each buffer and after any failure. The data go to a
 * ".part" file, which is deleted on any failure or cancel and renamed to the target only after the
 * size check.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one request at a time. It reports
 * DOWNLOADING once the server has answered, PROGRESS at most twice a second and at the end, then
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); each reply echoes the request's extras.
 * The data go to TO_PATH.part first, which is renamed when complete. A CANCEL for FROM_URI
 * (handled at once, not queued) stops every request for that URI made before the cancel.
 */
public class FileDownloader extends QueuedService {
    static final String EXTRA = "com.fennenix.muzica.populara.romaneasca.extra.";
    static final String BROADCAST = "com.fennenix.muzica.populara.romaneasca.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.fennenix.muzica.populara.romaneasca.FileDownloader.action.CANCEL";

    /** Latest cancel time per URI. */
    private final Map<String, Long> cancelled = new HashMap<>();
    /**
     * The request being downloaded, and its open connection, shared with handleNow so a cancel can
     * end a blocked read.
     */
    private volatile Intent running;
    private volatile URLConnection connection;

    @Override
    String cancelledAction() {
        return BROADCAST + "CANCELLED";
    }

    @Override
    boolean handleNow(Intent request) {
        if (!ACTION_CANCEL.equals(request.getAction())) return false;
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        if (uri != null) {
            synchronized (cancelled) {
                // A CANCEL without TIMESTAMP records Long.MAX_VALUE, so it covers every request
                // for that URI, including later ones.
                cancelled.put(uri, request.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            }
            // Closing the connection ends a read that is waiting for the server. Closing may
            // touch the network, so it is done off the main thread.
            Intent current = running;
            final URLConnection open = connection;
            // Disconnects only if the running request is one this cancel covers; the download loop
            // also checks after each buffer.
            if (current != null && isCancelled(current) && open instanceof HttpURLConnection)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ((HttpURLConnection) open).disconnect();
                    }
                }).start();
        }
        return true;
    }

    private boolean isCancelled(Intent request) {
        synchronized (cancelled) {
            Long at = cancelled.get(request.getStringExtra(EXTRA + "FROM_URI"));
            // A request without TIMESTAMP counts as 0, so any cancel covers it. Example: a cancel
            // at 500 covers requests stamped 400 or 500, but not 600.
            return at != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= at;
        }
    }

    @Override
    void handle(Intent request) {
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        String to = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without a source or a target fails at once, before anything is opened.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            send(reply(BROADCAST + "ERROR", request)
                    .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_error_no_address)));
            return;
        }
        // Declared before the try so the catch can delete the partial file.
        File part = new File(to + ".part");
        running = request;
        try {
            // A request cancelled while it waited in the queue never connects.
            if (isCancelled(request)) {
                send(reply(cancelledAction(), request));
                return;
            }
            File target = new File(to);
            boolean overwrite = request.getBooleanExtra(EXTRA + "OVERWRITE", false);
            // Without OVERWRITE an existing target is an error, and it is left untouched.
            if (target.exists() && !overwrite)
                throw new IOException(getString(R.string.download_error_file_exists, to));

            URLConnection open = new URL(from).openConnection();
            connection = open;
            open.setConnectTimeout(15000);
            open.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) open.setRequestProperty("Accept", accept);
            if (open instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) open;
                int code = http.getResponseCode();
                // Only 2xx answers are downloaded; the message carries the code and the server's
                // reason.
                if (code < 200 || code > 299)
                    throw new IOException(getString(R.string.download_error_http, code, http.getResponseMessage()));
            }
            String type = open.getContentType();
            if (isUnacceptable(type, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES")))
                throw new IOException(getString(R.string.download_error_type, type));

            // An unknown length (-1) becomes 0, which skips the completeness check and is sent as
            // TOTAL_BYTES 0.
            long total = Math.max(open.getContentLength(), 0);
            Intent downloading = reply(BROADCAST + "DOWNLOADING", request);
            send(downloading);

            File dir = part.getParentFile();
            if (dir != null) dir.mkdirs();
            long bytes = 0, lastReport = 0;
            InputStream in = open.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // The cancel check runs before each write, so a cancel stops the copy
                        // within one 16 KiB buffer.
                        if (isCancelled(request)) break;
                        out.write(buffer, 0, n);
                        bytes += n;
                        long now = SystemClock.elapsedRealtime();
                        // Progress is sent at most once every 500 ms; the final count is sent
                        // after the loop.
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            sendProgress(request, bytes, total);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A cancel that ended the loop discards the partial file and reports CANCELLED, not
            // DOWNLOADED.
            if (isCancelled(request)) {
                part.delete();
                send(reply(cancelledAction(), request));
                return;
            }
            // Example: a declared length of 1000 with 900 bytes received is an error, and the
            // partial file is deleted.
            if (total > 0 && bytes != total)
                throw new IOException(getString(R.string.download_error_incomplete, bytes, total));
            sendProgress(request, bytes, total);
            // The old target is removed so the rename does not meet an existing file.
            if (overwrite) target.delete();
            if (!part.renameTo(target))
                throw new IOException(getString(R.string.download_error_write, to));
            send(reply(BROADCAST + "DOWNLOADED", request));
        } catch (IOException | RuntimeException e) {
            part.delete();
            // A failure caused by a cancel, such as the read broken by handleNow's disconnect, is
            // reported as CANCELLED rather than ERROR.
            if (isCancelled(request)) {
                send(reply(cancelledAction(), request));
            } else {
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                send(reply(BROADCAST + "ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
            }
        } finally {
            // Always clears the shared fields before disconnecting, so a later cancel does not
            // disconnect a finished connection.
            running = null;
            URLConnection open = connection;
            connection = null;
            if (open instanceof HttpURLConnection) ((HttpURLConnection) open).disconnect();
        }
    }

    private void sendProgress(Intent request, long bytes, long total) {
        send(reply(BROADCAST + "PROGRESS", request)
                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    /** A type is refused when its media type equals a listed one, or matches a listed "type/*". */
    static boolean isUnacceptable(String contentType, ArrayList<String> refused) {
        if (contentType == null || refused == null) return false;
        // Parameters and case are ignored, e.g. "Text/HTML; charset=utf-8" is compared as
        // "text/html".
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String entry : refused) {
            String pattern = entry.trim().toLowerCase(Locale.US);
            if (type.equals(pattern) || (pattern.endsWith("/*")
                    && type.startsWith(pattern.substring(0, pattern.length() - 1))))
                return true;
        }
        return false;
    }
}
