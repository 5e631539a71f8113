/*
 * STAND-IN: a small Shoutcast v1-like server that stands in for the stations' real Shoutcast
 * servers, which are not part of this project. It is only for running and testing the app on one
 * machine; the app itself does not use this class.
 *
 * Run:  java stubs/ShoutcastStub.java [port [audio-file [max-listeners]]]
 *       (port 8000, a generated 2 s silent WAV and 32 listeners by default)
 *
 *   /<name>.m3u  a playlist naming the stream http://<host>:<port>/stream/<name>
 *   /stream/...  the audio file, looped as an endless body at its bitrate; each open one is a
 *                listener
 *   /7.html      <html><body>current,status,peak,max,unique,bitrate,songtitle</body></html> from
 *                the live state: open listeners, status 1, the most listeners open at once since
 *                start, max-listeners, distinct addresses among the open listeners, the bitrate
 *                and the file's name as the song title.
 *
 * The bitrate (kbit/s) is read from the file's header: a WAV's byte rate x 8 / 1000, or the
 * bitrate field of an MP3's first MPEG layer III frame header (after any ID3v2 tag); 128 if
 * neither is found.
 *
 * Java 8, JDK only: it is also compiled with the app, since stubs/ is one of its source roots.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ShoutcastStub implements Closeable, HttpHandler {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int DEFAULT_PORT = 8000;
    private static final int DEFAULT_MAX_LISTENERS = 32;
    private static final int DEFAULT_KBPS = 128;
    private static final int TICKS_PER_SECOND = 10;

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private final byte[] audio;
    private final String songTitle;
    private final String contentType;
    private final int bitrate;
    private final int maxListeners;
    /** Open listeners by address. */
    private final Map<String, Integer> listeners = new HashMap<String, Integer>();
    private int current;
    private int peak;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File file = args.length > 1 ? new File(args[1]) : silentWav();
        int max = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_MAX_LISTENERS;
        ShoutcastStub stub = start(port, file, max);
        System.out.println("Shoutcast stand-in on http://localhost:" + port + "/ looping "
                + file + " at " + stub.bitrate + " kbit/s; stop it with Ctrl-C");
    }

    /** Starts serving {@code file} on {@code port}; {@link #close()} stops it. */
    public static ShoutcastStub start(int port, File file, int maxListeners) throws IOException {
        return new ShoutcastStub(port, file, maxListeners);
    }

    private ShoutcastStub(int port, File file, int maxListeners) throws IOException {
        this.port = port;
        this.audio = Files.readAllBytes(file.toPath());
        if (audio.length == 0) {
            throw new IOException("empty audio file " + file);
        }
        this.songTitle = file.getName();
        this.contentType = songTitle.toLowerCase().endsWith(".wav") ? "audio/wav" : "audio/mpeg";
        this.bitrate = bitrateOf(audio);
        this.maxListeners = maxListeners;
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ShoutcastStub");
                t.setDaemon(true);
                return t;
            }
        });
        server = HttpServer.create(new InetSocketAddress(port), 16);
        server.setExecutor(executor);
        server.createContext("/", this);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        try {
            if ("/7.html".equals(path)) {
                send(exchange, 200, "text/html; charset=UTF-8", statusPage());
            } else if (path.endsWith(".m3u") && path.lastIndexOf('/') == 0) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                String name = path.substring(1, path.length() - 4);
                send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + name + "\nhttp://"
                        + (host != null ? host : "localhost:" + port) + "/stream/" + name + "\n");
            } else if (path.startsWith("/stream/")) {
                stream(exchange);
            } else {
                send(exchange, 404, "text/html; charset=UTF-8",
                        "<html><body>Not found</body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statusPage() {
        String title = songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // A real Shoutcast v1 status page reports stream status 0 when no source is connected and
        // takes the song title from the source's metadata. This stub always reports 1 and uses the
        // file name as the title.
        return "<html><body>" + current + ",1," + peak + "," + maxListeners + ","
                + listeners.size() + "," + bitrate + "," + title + "</body></html>";
    }

    private static void send(HttpExchange exchange, int code, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Loops the audio at its bitrate until the listener goes away or the server stops. */
    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("icy-name", songTitle);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        // A real Shoutcast v1 server answers a stream request with an "ICY 200 OK" status line.
        // This stub sends a plain HTTP 200 through HttpServer.
        exchange.sendResponseHeaders(200, 0);
        // A real server refuses listeners beyond its maximum. Here maxListeners is only shown on
        // the status page, and any number of listeners may join.
        join(address);
        try {
            // Unlike a real Shoutcast server, this stub ignores an "Icy-MetaData: 1" request
            // header: it sends no icy-metaint header and mixes no metadata blocks into the audio.
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate * 1000 / 8 / TICKS_PER_SECOND);
            int position = 0;
            while (true) {
                for (int left = chunk; left > 0; ) {
                    int n = Math.min(left, audio.length - position);
                    out.write(audio, position, n);
                    position = (position + n) % audio.length;
                    left -= n;
                }
                out.flush();
                Thread.sleep(1000 / TICKS_PER_SECOND);
            }
        } catch (IOException gone) {
            // The listener closed the connection.
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } finally {
            leave(address);
        }
    }

    private synchronized void join(String address) {
        Integer n = listeners.get(address);
        listeners.put(address, n == null ? 1 : n + 1);
        current++;
        peak = Math.max(peak, current);
    }

    private synchronized void leave(String address) {
        int n = listeners.get(address);
        if (n == 1) {
            listeners.remove(address);
        } else {
            listeners.put(address, n - 1);
        }
        current--;
    }

    /** Bitrate in kbit/s from a WAV or MP3 header (see the top of this file). */
    static int bitrateOf(byte[] a) {
        if (a.length >= 44 && new String(a, 0, 4, UTF8).equals("RIFF")
                && new String(a, 8, 4, UTF8).equals("WAVE")) {
            long byteRate = (a[28] & 0xff) | (a[29] & 0xff) << 8 | (a[30] & 0xff) << 16
                    | (long) (a[31] & 0xff) << 24;
            return (int) (byteRate * 8 / 1000);
        }
        int i = 0;
        if (a.length >= 10 && new String(a, 0, 3, UTF8).equals("ID3")) {
            i = 10 + ((a[6] & 0x7f) << 21 | (a[7] & 0x7f) << 14 | (a[8] & 0x7f) << 7 | a[9] & 0x7f)
                    + ((a[5] & 0x10) != 0 ? 10 : 0);
        }
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        for (; i + 2 < a.length; i++) {
            int version = (a[i + 1] >> 3) & 3;
            int index = (a[i + 2] >> 4) & 0xf;
            boolean layer3 = ((a[i + 1] >> 1) & 3) == 1;
            if ((a[i] & 0xff) == 0xff && (a[i + 1] & 0xe0) == 0xe0 && layer3 && version != 1
                    && index != 0 && index != 15) {
                return version == 3 ? mpeg1[index] : mpeg2[index];
            }
        }
        return DEFAULT_KBPS;
    }

    /** A 2 s silent WAV (8 kHz, 8 bit, mono: 64 kbit/s) in the temp folder. */
    private static File silentWav() throws IOException {
        int rate = 8000;
        int size = 2 * rate;
        byte[] wav = new byte[44 + size];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF8)).putInt(36 + size).put("WAVEfmt ".getBytes(UTF8))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(UTF8)).putInt(size);
        while (b.hasRemaining()) {
            b.put((byte) 0x80);
        }
        File file = new File(System.getProperty("java.io.tmpdir"), "silence.wav");
        Files.write(file.toPath(), wav);
        return file;
    }
}
