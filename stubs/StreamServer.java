/*
 * Stand-in for the live-stream server and the file host of the remote tracks, which can't be had
 * here. It serves, on this machine:
 *   /playlist.m3u           an M3U list of the remote tones (the "playlist" track of Audio67958)
 *   /tracks/NAME.wav        a one-second tone, made on request (the "file" tracks)
 *   /stream                 an endless tone, as a live stream (the "stream" track)
 *   /7.html                 the stream's status in the SHOUTcast 7.html form:
 *                           <body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE</body>
 * The status is the server's own state: open stream connections, their peak, the distinct
 * client addresses seen, and the bitrate of the tone it streams.
 * Start: java stubs/StreamServer.java [port]   (default 8765, loopback only)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StreamServer {
    static final int RATE = 8000;
    static final int MAX_LISTENERS = 32;
    static final String SONG = "Endless tone";

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> clients = new HashSet<>();

    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/playlist.m3u", exchange -> send(exchange, "audio/x-mpegurl", playlist(port)));
        server.createContext("/tracks/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
            if (!name.endsWith(".wav")) {
                send(exchange, 404, "text/plain", "no such track".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "audio/wav", wav(toneOf(name), RATE));
            }
        });
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", exchange -> send(exchange, "text/html", status()));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new StreamServer(port).start();
        System.out.println("StreamServer on http://localhost:" + port + "/");
    }

    static String playlist(int port) {
        return "#EXTM3U\n"
                + "#EXTINF:1,Remote tone\nhttp://localhost:" + port + "/tracks/remote_tone.wav\n"
                + "#EXTINF:1,Second remote tone\nhttp://localhost:" + port + "/tracks/second_tone.wav\n"
                + "#EXTINF:-1,Live stream\nhttp://localhost:" + port + "/stream\n";
    }

    String status() {
        synchronized (clients) {
            return "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                    + clients.size() + "," + (RATE * 8 / 1000) + "," + SONG + "</body></html>";
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (clients) {
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", SONG);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] second = wav(440, RATE);
            out.write(second, 0, 44);
            while (true) {
                out.write(second, 44, second.length - 44);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** A tone whose pitch follows the track's name, so two tracks differ. */
    static int toneOf(String name) {
        return 300 + Math.abs(name.hashCode() % 500);
    }

    /** One second of an 8-bit mono sine tone as a WAV file. */
    static byte[] wav(int frequency, int rate) {
        byte[] wav = new byte[44 + rate];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, wav, 0, 4);
        putInt(wav, 4, 36 + rate);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, wav, 8, 8);
        putInt(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        putInt(wav, 24, rate);
        putInt(wav, 28, rate);
        wav[32] = 1;
        wav[34] = 8;
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
        putInt(wav, 40, rate);
        for (int i = 0; i < rate; i++) {
            wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / rate));
        }
        return wav;
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
