/*
 * Reads a stream server's Shoutcast v1 status page in the background and turns it into a
 * LoadResult for the main thread. doInBackground builds the page URL, fetch reads at most about 16
 * KiB in the declared charset, and parse splits the body into six numbers and an optional title,
 * which unescape decodes. Failures set the volatile error field, and onPostExecute turns that into
 * onError followed by an empty result.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast v1 status page {@code /7.html} of a live stream and reports it as a
 * {@link LoadResult}. {@code execute(streamUri)}: the page is read from the root of the stream's
 * host and port, whatever path the stream uri has. The listener is called on the main thread:
 * on success {@code onResult(result)}; on failure first {@code onError(streamUri, code)} with
 * {@link #ERROR_NO_CONNECTION} or {@link #ERROR_NOT_A_STATUS_PAGE}, then
 * {@code onResult(LoadResult.empty())}, so a caller that waits for a result always gets one;
 * when cancelled only {@code onError(streamUri, ERROR_CANCELLED)}.
 */
final class Downloader extends TrackInfoTask<String, LoadResult> {

    /** Receives the outcome of a {@link Downloader}, on the main thread. */
    interface ResultListener {
        void onResult(LoadResult result);

        void onError(String uri, int code);
    }

    /** The server could not be reached or the page could not be read (or the uri is bad). */
    static final int ERROR_NO_CONNECTION = -1;
    /** The task was cancelled. */
    static final int ERROR_CANCELLED = -2;
    /** The server answered, but not with a Shoutcast v1 status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    private static final String TAG = "Downloader";
    /**
     * Used as both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 10000;
    /** A status page is small; a server that sends its stream instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    // Shoutcast v1 serves 7.html to browsers only: to anything else it sends the stream.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile";
    /**
     * Non-greedy and DOTALL, so the body may span lines and only the first closing body tag ends
     * it.
     */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET =
            Pattern.compile("charset=\"?([-\\w.:]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches decimal (&#65;), hex (&#x41;) and named (&amp;) references.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);");
    private static final List<String> NAMED =
            Arrays.asList("amp", "lt", "gt", "quot", "apos");

    private final ResultListener listener;
    private String streamUri;
    /**
     * Written on the worker thread and read in onPostExecute; 0 means success.
     */
    private volatile int error;

    Downloader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        streamUri = params[0];
        String page;
        try {
            // An IOException covers a bad uri, a failed connection and a failed read alike.
            page = fetch(statusPageUrl(streamUri));
        } catch (IOException e) {
            Log.w(TAG, "No status page for " + streamUri + ": " + e);
            error = ERROR_NO_CONNECTION;
            return null;
        }
        // A non-200 answer gives a null page and is reported as not a status page, not as a
        // connection failure.
        LoadResult result = page != null ? parse(page) : null;
        if (result == null) {
            error = ERROR_NOT_A_STATUS_PAGE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (error != 0) {
            listener.onError(streamUri, error);
            listener.onResult(LoadResult.empty());
        } else {
            listener.onResult(result);
        }
    }

    @Override
    protected void onCancelled(LoadResult result) {
        listener.onError(streamUri, ERROR_CANCELLED);
    }

    /** {@code /7.html} at the root of the stream's server, e.g. http://host:8000/7.html. */
    private static URL statusPageUrl(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    /** The page's text, or null if the server answers with anything but 200. */
    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                // The loop stops once 16 KiB are held, so the page may run up to one 4096-byte
                // buffer past that.
                while (bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Decodes with the Content-Type charset, or UTF-8 when it is missing or unknown.
            return new String(bytes.toByteArray(), charsetOf(connection.getContentType()));
        } finally {
            connection.disconnect();
        }
    }

    private static Charset charsetOf(String contentType) {
        Matcher m = CHARSET.matcher(contentType != null ? contentType : "");
        try {
            if (m.find()) {
                // Charset.forName throws subclasses of IllegalArgumentException for bad or
                // unsupported names, which the catch turns into UTF-8.
                return Charset.forName(m.group(1));
            }
        } catch (IllegalArgumentException ignored) {
            // An unknown charset is read as UTF-8.
        }
        return Charset.forName("UTF-8");
    }

    /**
     * Parses {@code <body>current,status,peak,max,unique,bitrate,songtitle</body>}; the song
     * title may itself hold commas, and may be missing. Null if the page is not of that form.
     */
    private static LoadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the title, e.g. "12,1,40,500,30,128,Artist, Song"
        // gives the title "Artist, Song".
        String[] fields = body.group(1).trim().split(",", 7);
        // Six fields are the minimum: a page without a title is still accepted.
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            // Any non-integer among the six numbers rejects the whole page.
            return null;
        }
        String title = fields.length > 6 ? unescape(fields[6].trim()) : "";
        // The second field (status) is passed before the first (current), then peak, max, unique
        // and bitrate in page order.
        return new LoadResult(numbers[1], numbers[0], numbers[2], numbers[3], numbers[4],
                numbers[5], title);
    }

    /** Decodes the character references an HTML page may use in the song title. */
    private static String unescape(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Lower-casing makes named references and the x of hex references case-insensitive.
            String name = m.group(1).toLowerCase(Locale.US);
            String decoded = m.group();
            try {
                if (name.startsWith("#")) {
                    boolean hex = name.startsWith("#x");
                    // Example: "#x41" is read as hex 41 = 65 and "#65" as decimal 65; both decode
                    // to "A".
                    int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                    // toChars rejects code points out of range; parseInt overflow throws
                    // NumberFormatException; both are IllegalArgumentException and leave the
                    // reference unchanged.
                    decoded = new String(Character.toChars(code));
                } else {
                    int i = NAMED.indexOf(name);
                    if (i >= 0) {
                        // Each NAMED entry's index picks the same position in the string, e.g.
                        // "lt" at index 1 gives "<"; unknown names stay as written.
                        decoded = "&<>\"'".substring(i, i + 1);
                    }
                }
            } catch (IllegalArgumentException e) {
                // Not a character: left as it stands.
            }
            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(decoded));
        }
        m.appendTail(out);
        return out.toString();
    }
}
