// Stand-in for the radio stations and file hosts the app plays from, which can't be had here.
// It serves on localhost only:
//   /stream                live radio stream: endless MPEG audio (silent MP3 frames at 128 kbit/s, sent in
//                          real time), with icy-name/icy-br/icy-genre headers; ICY metadata blocks
//                          (StreamTitle) every icy-metaint bytes when the client sends "Icy-MetaData: 1".
//                          Refused with 503 once MAXLISTENERS streams are open.
//   /7.html                SHOUTcast v1 statistics of that stream, computed from its real connections:
//                          <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
//                          UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
//   /files/<name>.mp3      a sound file for download (audio/mpeg, Content-Length set): 3 s of silent MP3
//                          frames, or the file <name>.mp3 from the folder given as second argument
//   /index.html            a text/html page (what a file host answers instead of a sound file)
//   /playlists/<name>.m3u  an .m3u playlist (audio/x-mpegurl) with absolute http://localhost:PORT/ urls of
//                          /files/<name>-1.mp3, /files/<name>-2.mp3 and /stream
// Run:   java stubs/StationServer.java PORT [FOLDER]      (JDK 17 single-file launch, no build needed)
// Tests: the pom adds stubs/ as a test source root, so tests call
//        StationServer server = StationServer.start(0);  server.url("/stream") ... server.stop();
//        (port 0 picks a free port; server.port() tells which).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {

    /** MPEG-1 Layer III, 128 kbit/s, 48 kHz, mono, no CRC: 1152 samples = 24 ms = 384 bytes a frame. */
    private static final byte[] FRAME = new byte[384];
    private static final int FRAME_MILLIS = 24;
    private static final int BITRATE = 128;

    static {
        // Only the four header bytes are set and the rest of each frame stays zero, so clients
        // decode silence where a real station sends audio.
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x94;
        FRAME[3] = (byte) 0xC0;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "station");
        t.setDaemon(true);
        return t;
    });
    private final File folder;

    private final String stationName = "Localhost Radio";
    private volatile String songTitle = "Test Tone";
    private volatile int maxListeners = 32;
    private final int metaInt = 16000;

    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    private StationServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static StationServer start(int port) throws IOException {
        return start(port, null);
    }

    public static StationServer start(int port, File folder) throws IOException {
        final StationServer station = new StationServer(port, folder);
        station.server.start();
        return station;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + port() + path;
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    public void setMaxListeners(int max) {
        maxListeners = max;
    }

    public synchronized int currentListeners() {
        return currentListeners;
    }

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        final StationServer station = start(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Station server on " + station.url("/"));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statistics().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/index.html") || path.equals("/")) {
                send(exchange, 200, "text/html; charset=utf-8",
                        ("<html><head><title>" + stationName + "</title></head><body><h1>" + stationName
                                + "</h1><p>Listen at <a href=\"/stream\">/stream</a>.</p></body></html>")
                                .getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && path.endsWith(".mp3") && path.indexOf('/', 7) < 0) {
                send(exchange, 200, "audio/mpeg", soundFile(path.substring(7)));
            } else if (path.startsWith("/playlists/") && path.endsWith(".m3u") && path.indexOf('/', 11) < 0) {
                final String name = path.substring(11, path.length() - 4);
                final String list = "#EXTM3U\n"
                        + "#EXTINF:3," + name + " 1\n" + url("/files/" + name + "-1.mp3") + "\n"
                        + "#EXTINF:3," + name + " 2\n" + url("/files/" + name + "-2.mp3") + "\n"
                        + "#EXTINF:-1," + stationName + "\n" + url("/stream") + "\n";
                send(exchange, 200, "audio/x-mpegurl", list.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statistics() {
        // STREAMSTATUS is always 1 here, while a SHOUTcast server reports 0 when no source is
        // feeding the stream.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + listenerAddresses.size() + "," + BITRATE + "," + songTitle + "</body></html>";
    }

    private byte[] soundFile(String name) throws IOException {
        if (folder != null) {
            final File file = new File(folder, name);
            if (file.isFile()) {
                return Files.readAllBytes(file.toPath());
            }
        }
        final int frames = 3000 / FRAME_MILLIS;
        final byte[] data = new byte[frames * FRAME.length];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(FRAME, 0, data, i * FRAME.length, FRAME.length);
        }
        return data;
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        final boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            final boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", stationName);
            exchange.getResponseHeaders().set("icy-genre", "Test");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            if (metadata) {
                exchange.getResponseHeaders().set("icy-metaint", String.valueOf(metaInt));
            }
            // A length of 0 makes HttpServer send the endless body with chunked transfer encoding
            // under an HTTP/1.1 status line, whereas a SHOUTcast v1 server answers with an ICY 200
            // OK status line and sends the audio bytes unchunked.
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            int untilMeta = metaInt;
            long next = System.currentTimeMillis();
            while (!Thread.currentThread().isInterrupted()) {
                for (int i = 0; i < 10; i++) {
                    int offset = 0;
                    while (offset < FRAME.length) {
                        final int n = metadata ? Math.min(untilMeta, FRAME.length - offset) : FRAME.length - offset;
                        out.write(FRAME, offset, n);
                        offset += n;
                        untilMeta -= n;
                        if (metadata && untilMeta == 0) {
                            out.write(metadataBlock());
                            untilMeta = metaInt;
                        }
                    }
                }
                out.flush();
                next += 10 * FRAME_MILLIS;
                final long wait = next - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException closed) {
            // the listener went away (or the server stops)
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private byte[] metadataBlock() {
        final byte[] text = ("StreamTitle='" + songTitle + "';").getBytes(StandardCharsets.UTF_8);
        final int blocks = (text.length + 15) / 16;
        final byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
