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
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    public static final File FILES = new File("stubs/gameserver/files");
    private static HttpServer server;

    /** Starts the server once, on a free port of 127.0.0.1, and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", GameServer::serveFile);
            server.createContext("/midas/", GameServer::midas);
            server.createContext("/kgvmp/", GameServer::kgvmp);
            server.createContext("/kgvmp/transceiver/", TransceiverServer::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void serveFile(HttpExchange ex) throws IOException {
        File f = new File(FILES, ex.getRequestURI().getPath());
        if (!f.isFile() || !f.getCanonicalPath().startsWith(FILES.getCanonicalPath())) {
            reply(ex, 404, "not found".getBytes("UTF-8"));
            return;
        }
        reply(ex, 200, Files.readAllBytes(f.toPath()));
    }

    // kgvmp config server: its replies depend on the device model that the query names, so a file
    // under files/kgvmp/models/<model>/ answers in place of the general one of the same path.
    static void kgvmp(HttpExchange ex) throws IOException {
        String model = "";
        String query = ex.getRequestURI().getQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith("model=")) {
                model = kv.substring("model=".length());
            }
        }
        File f = new File(FILES, "kgvmp/models/" + model + ex.getRequestURI().getPath().substring("/kgvmp".length()));
        if (model.isEmpty() || !f.isFile() || !f.getCanonicalPath().startsWith(FILES.getCanonicalPath())) {
            serveFile(ex);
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

    // Midas payment server: /midas/order gives a bill number and the channel key for an order;
    // /midas/provide delivers a paid order when the receipt names its product and carries its bill
    // number, and answers a subscription's state as gw_subscription.
    public static final String MIDAS_CHANNEL_KEY = "stand-in-channel-key";
    private static final Map<String, JSONObject> midasOrders = new HashMap<>();
    private static int midasBills;

    static synchronized void midas(HttpExchange ex) throws IOException {
        JSONObject ret = new JSONObject();
        try {
            JSONObject req = new JSONObject(new String(body(ex), "UTF-8"));
            if (ex.getRequestURI().getPath().endsWith("/order")) {
                String billno = "midas_" + (++midasBills);
                midasOrders.put(billno, req);
                ret.put("ret", 0).put("billno", billno).put("channel_key", MIDAS_CHANNEL_KEY);
            } else {
                String billno = req.optString("billno");
                JSONObject order = midasOrders.get(billno);
                JSONObject receipt = new JSONObject(new String(Base64.getDecoder().decode(req.optString("receipt")), "UTF-8"));
                if (order == null || !receipt.optString("productId").equals(order.optString("productid"))
                        || !receipt.optString("developerPayload").startsWith("billno=" + billno + "&")) {
                    ret.put("ret", 1).put("msg", "receipt does not match order " + billno);
                } else {
                    midasOrders.remove(billno);
                    ret.put("ret", 0).put("msg", "delivered " + receipt.optString("productId"));
                    if ("subs".equals(order.optString("type"))) {
                        ret.put("gw_subscription", new JSONObject().put("productId", receipt.optString("productId"))
                                .put("purchaseTime", receipt.optLong("purchaseTime")).put("autoRenewing", true));
                    }
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply(ex, 400, String.valueOf(e).getBytes("UTF-8"));
            return;
        }
        reply(ex, 200, ret.toString().getBytes("UTF-8"));
    }
}
