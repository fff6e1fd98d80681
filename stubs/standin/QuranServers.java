/*
 * Stand-in for the two servers that the app calls and that can't be had here: the audio CDN
 * (cdn.mp3quran.net, server15.mp3quran.net, archive.org) and the ayah-timing API
 * (www.mp3quran.net/api/v3/ayat_timing?surah=S&read=R). start() serves a folder over HTTP on
 * 127.0.0.1: a file under the URL's path, the timing API from the file timing_<read>_<surah>.json,
 * and 404 for what is absent. route() is the host's network for this JVM: https requests for those
 * hosts go to that server, path and query kept; other https hosts are unreachable, as here.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Set;

public final class QuranServers {
    static final Set<String> HOSTS = Set.of("cdn.mp3quran.net", "server15.mp3quran.net", "archive.org", "www.mp3quran.net");
    /** The port lives in a system property, since test sandboxes may load this class more than once. */
    static final String PORT = "standin.port";

    /** Serves root on a free port of 127.0.0.1 and routes the app's hosts to it. */
    public static HttpServer start(File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
            File f = new File(root, path);
            if (path.equals("/api/v3/ayat_timing") && query != null)
                f = new File(root, "timing_" + param(query, "read") + "_" + param(query, "surah") + ".json");
            if (!f.isFile()) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            byte[] body = Files.readAllBytes(f.toPath());
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        route();
        return server;
    }

    static String param(String query, String name) {
        for (String kv : query.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        return "";
    }

    static synchronized void route() {
        if (System.getProperty(PORT + ".routed") != null) return;
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!HOSTS.contains(u.getHost())) throw new IOException("no network to " + u.getHost());
                return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)), u.getFile()).openConnection();
            }
        });
        System.setProperty(PORT + ".routed", "1");
    }
}
