package com.mivorio.dev432666.app395821.Salsa.radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a radio station's stream server (the stations' real servers are not known here).
 * Plain Java, on 127.0.0.1 only:
 * <ul>
 * <li>{@code /stream}: an endless audio stream, sent at {@link #BITRATE} kbit/s, looping the
 * project's asset {@code src/main/assets/salsa_sample.mp3} when present, else a generated tone
 * (WAV). Each open stream counts as a live listener; past {@link #MAX_LISTENERS} the server
 * answers 503.</li>
 * <li>{@code /7.html}: the SHOUTcast-style status page that StreamMetadataTask reads (format in
 * its Javadoc), with this server's own figures: listeners connected now, distinct listener
 * addresses now, the peak since start, the maximum, the bitrate and the song now playing (the
 * playlist below rotates every {@link #SONG_MILLIS} ms).</li>
 * <li>{@code /files/NAME}: a small audio file (the same sample) for the remote-file tracks.</li>
 * <li>{@code /playlist.m3u}: an M3U playlist of this server's stream and one of its files, for
 * the stations' expandable ("playlist") entries.</li>
 * </ul>
 * {@code main} starts it on the port given as first argument (default 8765); tests call
 * {@link #start(int)} (0 picks a free port) and {@link #stop()}.
 */
public final class StreamServerStub {

    static final int DEFAULT_PORT = 8765;
    /** kbit/s: the pace the stream is sent at, and what the status page reports. */
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;
    static final long SONG_MILLIS = 30000;
    static final String[] SONGS = {
            "Orquesta La Esquina - Noche de Son",
            "Grupo Malecon - Camino al Puerto",
            "Los Tres Tambores - Montuno del Sol",
    };
    private static final String SAMPLE = "src/main/assets/salsa_sample.mp3";
    private static final int TICK_MILLIS = 250;

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile boolean running;
    private static long startedAt;
    private static byte[] audio;
    private static int loopStart;
    private static String audioType;
    /** Open streams per listener address. */
    private static final Map<String, Integer> listeners = new HashMap<String, Integer>();
    private static int current;
    private static int peak;

    private StreamServerStub() {
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stream server stand-in: http://127.0.0.1:" + port + "/stream, status "
                + "http://127.0.0.1:" + port + "/7.html, files http://127.0.0.1:" + port + "/files/NAME");
    }

    /** Starts serving on 127.0.0.1 at port (0: a free one) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (server != null) {
            stop();
        }
        loadAudio();
        synchronized (listeners) {
            listeners.clear();
            current = 0;
            peak = 0;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", StreamServerStub::stream);
        server.createContext("/7.html", StreamServerStub::status);
        server.createContext("/files/", StreamServerStub::file);
        server.createContext("/playlist.m3u", StreamServerStub::playlist);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        startedAt = System.currentTimeMillis();
        running = true;
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops serving and ends the open streams. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        running = false;
        server.stop(0);
        executor.shutdownNow();
        try {
            // The streams leave before a restart clears the counts.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
        executor = null;
    }

    /** The song playing now: the playlist turns over every SONG_MILLIS since the start. */
    static String songNow() {
        long elapsed = System.currentTimeMillis() - startedAt;
        return SONGS[(int) ((elapsed / SONG_MILLIS) % SONGS.length)];
    }

    private static void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            line = current + "," + (running ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                    + listeners.size() + "," + BITRATE + "," + songNow();
        }
        send(exchange, 200, "text/html",
                ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void playlist(HttpExchange exchange) throws IOException {
        String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
        String m3u = "#EXTM3U\n#EXTINF:-1,Salsa Stand-in Live\n" + base + "/stream\n"
                + "#EXTINF:2,Salsa Stand-in Song\n" + base + "/files/stand-in.mp3\n";
        send(exchange, 200, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        if (name.isEmpty()) {
            send(exchange, 404, "text/plain", "No file named".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, audioType, audio);
        }
    }

    private static void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (!join(address)) {
            send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", audioType);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int perTick = BITRATE * 1000 / 8 * TICK_MILLIS / 1000;
            int position = 0;
            while (running) {
                for (int left = perTick; left > 0; ) {
                    int n = Math.min(left, audio.length - position);
                    out.write(audio, position, n);
                    left -= n;
                    position += n;
                    if (position == audio.length) {
                        position = loopStart;
                    }
                }
                out.flush();
                Thread.sleep(TICK_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            leave(address);
            exchange.close();
        }
    }

    private static boolean join(String address) {
        synchronized (listeners) {
            if (current >= MAX_LISTENERS) {
                return false;
            }
            current++;
            peak = Math.max(peak, current);
            Integer open = listeners.get(address);
            listeners.put(address, open == null ? 1 : open + 1);
            return true;
        }
    }

    private static void leave(String address) {
        synchronized (listeners) {
            current--;
            int open = listeners.get(address) - 1;
            if (open == 0) {
                listeners.remove(address);
            } else {
                listeners.put(address, open);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The project's sample MP3 when present, else one second of a 440 Hz tone as WAV. */
    private static void loadAudio() throws IOException {
        Path sample = Paths.get(SAMPLE);
        if (Files.isRegularFile(sample)) {
            audio = Files.readAllBytes(sample);
            loopStart = 0;
            audioType = "audio/mpeg";
            return;
        }
        int rate = 8000;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int i = 0; i < rate; i++) {
            short s = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000);
            pcm.write(s & 0xff);
            pcm.write((s >> 8) & 0xff);
        }
        byte[] data = pcm.toByteArray();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 36 + data.length);
        wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 16);
        writeShort(wav, 1);
        writeShort(wav, 1);
        writeInt(wav, rate);
        writeInt(wav, rate * 2);
        writeShort(wav, 2);
        writeShort(wav, 16);
        wav.write("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, data.length);
        loopStart = wav.size();
        wav.write(data);
        audio = wav.toByteArray();
        audioType = "audio/wav";
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xffff);
        writeShort(out, (value >>> 16) & 0xffff);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
