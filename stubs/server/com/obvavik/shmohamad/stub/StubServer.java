/*
 * Stand-in for the app's remote hosts, which cannot be had here: the podcast feed host (RSS feed, remote XSPF list,
 * audio files with their content types, lengths and byte ranges) and a SHOUTcast v1 style radio server (an endless
 * MP3 stream at /radio/stream and its /7.html status line with the real listener counts and the title playing).
 * Serves the files under stubs/content (or the directory named by -Dstub.content.dir) on 127.0.0.1:8765, replacing
 * {BASE} in .xml/.xspf files with baseUrl(). Started by the tests and the README run command; plain JDK only.
 */
package com.obvavik.shmohamad.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    public static final int PORT = 8765;
    private static final String BASE_URL = "http://localhost:" + PORT;
    private static final int MAX_LISTENERS = 32;
    private static final String RADIO_FILE = "audio/radio.mp3";
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");
    private static StubServer instance;

    private final HttpServer server; // null when another copy of this class (another class loader) serves the port
    private final ExecutorService executor;
    private final File root = new File(System.getProperty("stub.content.dir", "stubs/content")).getAbsoluteFile();
    private final Set<String> listenerIps = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running = true;

    /** Starts the server once per JVM (class loader) and returns it; later calls return the running one. */
    public static synchronized StubServer start() {
        if (instance != null) {
            return instance;
        }
        try {
            instance = new StubServer(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0));
            return instance;
        } catch (BindException e) {
            return new StubServer(null); // the port is served by a copy of this class loaded by another class loader
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(HttpServer server) {
        this.server = server;
        if (server == null) {
            executor = null;
            return;
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        // The dispatcher thread takes its daemon flag from the thread that starts it: start it from a daemon thread
        // so that a server nobody stops does not keep the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String baseUrl() {
        return BASE_URL;
    }

    public void stop() {
        synchronized (StubServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
        if (server != null) {
            running = false;
            server.stop(0);
            executor.shutdownNow();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain", ("Method not allowed: " + method).getBytes(StandardCharsets.UTF_8), 0, -1);
            } else if (path.equals("/radio/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                status(ex);
            } else {
                serveFile(ex, path);
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8), 0, -1);
            return;
        }
        String name = file.getName();
        byte[] data = Files.readAllBytes(file.toPath());
        if (name.endsWith(".xml") || name.endsWith(".xspf")) {
            data = new String(data, StandardCharsets.UTF_8).replace("{BASE}", BASE_URL).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            send(ex, 200, contentType(name), data, 0, data.length);
            return;
        }
        long start;
        long end = data.length - 1;
        if (m.group(1).isEmpty()) { // suffix range: the last N bytes
            start = Math.max(0, data.length - Long.parseLong(m.group(2)));
        } else {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
        }
        if (start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, "text/plain", new byte[0], 0, 0);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        send(ex, 206, contentType(name), data, (int) start, (int) (end - start + 1));
    }

    /** Sends data[offset, offset + length); length -1 sends the whole array. HEAD gets the headers only. */
    private static void send(HttpExchange ex, int code, String type, byte[] data, int offset, int length)
            throws IOException {
        int len = length < 0 ? data.length - offset : length;
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        if (len > 0) {
            ex.getResponseBody().write(data, offset, len);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".xml")) return "application/rss+xml; charset=utf-8";
        if (name.endsWith(".xspf")) return "application/xspf+xml; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    /** The live stream: the radio file's MP3 frames, repeated at the bitrate (after a one-second burst). */
    private void stream(HttpExchange ex) throws IOException {
        Radio radio = radio();
        if (radio == null) {
            send(ex, 404, "text/plain", "No source connected".getBytes(StandardCharsets.UTF_8), 0, -1);
            return;
        }
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", "audio/mpeg");
        headers.set("Cache-Control", "no-cache");
        headers.set("icy-br", String.valueOf(radio.bitrate));
        headers.set("icy-name", "Stub Radio");
        headers.set("icy-pub", "0");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerIps.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        long bytesPerSecond = (radio.bitrate > 0 ? radio.bitrate : 128) * 1000L / 8;
        long started = System.nanoTime();
        long sent = 0;
        try {
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            while (running) {
                long due = bytesPerSecond + (System.nanoTime() - started) / 1000000L * bytesPerSecond / 1000;
                while (sent < due) {
                    int offset = (int) (sent % radio.frames.length);
                    int n = (int) Math.min(radio.frames.length - offset, due - sent);
                    out.write(radio.frames, offset, n);
                    sent += n;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException e) {
            // the listener went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** SHOUTcast v1 status: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    private void status(HttpExchange ex) throws IOException {
        Radio radio = radio();
        String line;
        synchronized (this) {
            line = currentListeners + "," + (radio != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerIps.size() + "," + (radio != null ? radio.bitrate : 0) + "," + (radio != null ? radio.title : "");
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        send(ex, 200, "text/html; charset=utf-8", body, 0, -1);
    }

    /** Reads the radio file: skips its ID3v2 tag (taking TIT2 as the title) and reads the bitrate of its first frame. */
    private Radio radio() throws IOException {
        File file = new File(root, RADIO_FILE);
        if (!file.isFile()) {
            return null;
        }
        byte[] b = Files.readAllBytes(file.toPath());
        String title = file.getName();
        int start = 0;
        if (b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            start = Math.min(b.length, 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f)));
            for (int p = 10; p + 10 <= start; ) { // ID3v2.3 frames: id(4) size(4) flags(2) data
                int size = (b[p + 4] & 0xff) << 24 | (b[p + 5] & 0xff) << 16 | (b[p + 6] & 0xff) << 8 | (b[p + 7] & 0xff);
                if (b[p] == 0 || size <= 0 || p + 10 + size > start) {
                    break;
                }
                if (new String(b, p, 4, StandardCharsets.ISO_8859_1).equals("TIT2") && size > 1) {
                    Charset cs = b[p + 10] == 1 ? StandardCharsets.UTF_16 : b[p + 10] == 3 ? StandardCharsets.UTF_8
                            : StandardCharsets.ISO_8859_1;
                    title = new String(b, p + 11, size - 1, cs).replace("\u0000", "").trim();
                }
                p += 10 + size;
            }
        }
        if (start + 4 > b.length) {
            return null;
        }
        int bitrate = (b[start] & 0xff) == 0xff ? MPEG1_LAYER3_KBPS[(b[start + 2] >> 4) & 0xf] : 0;
        return new Radio(Arrays.copyOfRange(b, start, b.length), title, bitrate);
    }

    private static final class Radio {
        final byte[] frames;
        final String title;
        final int bitrate;

        Radio(byte[] frames, String title, int bitrate) {
            this.frames = frames;
            this.title = title;
            this.bitrate = bitrate;
        }
    }
}
