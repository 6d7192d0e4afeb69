/*
 * Stand-in for the remote media servers the app talks to (they are not here): one small local
 * HTTP server, JDK only. It serves the files of a folder (with byte ranges), a live MP3 stream at
 * /live made of those files in a loop, and that stream's Shoutcast-style status line at /7.html,
 * taken from the server's own state (listeners now, peak, unique, current song).
 *
 * Run: java stubs/MediaServer.java PORT DIR      (the sample data uses port 18080, DIR stubs/media)
 * Tests: import stubs.MediaServer; new MediaServer(0, new File("stubs/media"), liveMillis).
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaServer {

    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 32;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer server;
    private final File dir;
    private final long liveMillis;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private String songTitle = "";

    public MediaServer(int port, File dir, long liveMillis) throws IOException {
        this.dir = dir;
        this.liveMillis = liveMillis;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html"))
                status(exchange);
            else if (path.equals("/live"))
                live(exchange);
            else
                file(exchange, new File(dir, path.substring(1)));
        } finally {
            exchange.close();
        }
    }

    /**
     * The second field, stream status, is always 1 here, and max listeners and bitrate are fixed
     * constants; a Shoutcast 7.html page reports status 0 while no source is connected and takes
     * the other two from its configuration and source.
     */
    private synchronized String statusLine() {
        return listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                + "," + BITRATE + "," + songTitle;
    }

    private void status(HttpExchange exchange) throws IOException {
        byte[] body = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void live(HttpExchange exchange) throws IOException {
        File[] songs = dir.listFiles((d, name) -> name.endsWith(".mp3"));
        if (songs == null || songs.length == 0) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        Arrays.sort(songs);
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // No icy-metaint header is ever sent, and an Icy-MetaData request header is ignored, so
        // the stream carries no in-band titles; a Shoutcast server interleaves title blocks when a
        // client asks for them.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        long end = System.currentTimeMillis() + liveMillis;
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Plays the files in a loop, at about the bitrate, until the time is up or the
            // listener goes away.
            for (int i = 0; System.currentTimeMillis() < end; i = (i + 1) % songs.length) {
                synchronized (this) {
                    songTitle = songs[i].getName().replaceFirst("\\.mp3$", "");
                }
                byte[] data = Files.readAllBytes(songs[i].toPath());
                int bytesPerSecond = BITRATE * 1000 / 8;
                for (int off = 0; off < data.length && System.currentTimeMillis() < end; off += bytesPerSecond) {
                    out.write(data, off, Math.min(bytesPerSecond, data.length - off));
                    out.flush();
                    Thread.sleep(Math.min(1000, liveMillis / 10 + 1));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".m3u") ? "audio/x-mpegurl"
                : name.endsWith(".html") ? "text/html" : "text/plain";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
            if (m.group(1).length() == 0) {
                from = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (m.group(2).length() > 0)
                    to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        exchange.sendResponseHeaders(code, count == 0 ? -1 : count);
        if ("HEAD".equals(exchange.getRequestMethod()))
            return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            OutputStream out = exchange.getResponseBody();
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0)
                    break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/media");
        MediaServer server = new MediaServer(port, dir, Long.MAX_VALUE / 2);
        System.out.println("MediaServer on http://localhost:" + server.getPort() + "/ serving " + dir);
    }
}
