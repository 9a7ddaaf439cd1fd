/*
 * Stand-in for the game's servers (config, probe, upload and payment servers), which are not
 * rebuilt: a small HTTP server on 127.0.0.1. GET serves the files of stubs/gameserver/files by
 * path; each part registers the posts it answers (from what the post carries) in start().
 * Tests and the example start it on a free port and point the SDKs' server settings at it.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class GameServer {
    public static final File FILES = new File("stubs/gameserver/files");
    private static HttpServer server;

    /** Starts the server once, on a free port of 127.0.0.1, and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", GameServer::serveFile);
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    static void serveFile(HttpExchange ex) throws IOException {
        File f = new File(FILES, ex.getRequestURI().getPath());
        if (!f.isFile() || !f.getCanonicalPath().startsWith(FILES.getCanonicalPath())) {
            reply(ex, 404, "not found".getBytes("UTF-8"));
            return;
        }
        reply(ex, 200, Files.readAllBytes(f.toPath()));
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
