/*
 * Stand-in for the kgvmp transceiver's probe, autodns and upload servers (part of the game's
 * servers, not rebuilt), under /kgvmp/transceiver/ of GameServer:
 *   task     POST {openid, gamekey, ..}: files/transceiver/tasks.json with {server}, {udp_port},
 *            {tcp_port} and {log_path} filled in and "ip" = the address the post came from;
 *   autodns  GET ?domain=<base64>: the address the query came from (the resolver, on this machine);
 *   ip       GET: the address the request came from;
 *   upload   multipart post: {"res":true} when the HMAC-SHA256 sig over the form fields is right
 *            and a file came; the file is kept in UPLOADS under its dstname;
 *   file/<name>  GET or POST with "Range: bytes=a-b": those bytes of files/transceiver/<name>.
 * The probe tasks' UDP and TCP echo servers run on free ports of 127.0.0.1.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class TransceiverServer {
    /** The upload signing key that the SDK's config3.Config.transferSignKey holds. */
    public static final String SIGN_KEY = "tgpa-transfer-sign-key";
    /** Log folder that the log task names; the device's path is not known here, so a run sets it. */
    public static volatile String logPath = "/sdcard/tgpa/log/";
    public static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();
    private static final File DIR = new File(GameServer.FILES, "transceiver");
    private static DatagramSocket udpEcho;
    private static ServerSocket tcpEcho;

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String op = path.substring("/kgvmp/transceiver/".length());
        String from = ex.getRemoteAddress().getAddress().getHostAddress();
        byte[] body = GameServer.body(ex);
        if (op.equals("task")) {
            try {
                task(ex, new JSONObject(new String(body, StandardCharsets.UTF_8)), from);
            } catch (JSONException e) {
                GameServer.reply(ex, 400, String.valueOf(e).getBytes("UTF-8"));
            }
        } else if (op.equals("autodns") || op.equals("ip")) {
            GameServer.reply(ex, 200, from.getBytes("UTF-8"));
        } else if (op.equals("upload")) {
            GameServer.reply(ex, 200, ("{\"res\":" + upload(ex, body) + "}").getBytes("UTF-8"));
        } else if (op.startsWith("file/") && new File(DIR, op.substring(5)).isFile()) {
            byte[] data = Files.readAllBytes(new File(DIR, op.substring(5)).toPath());
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
            if (!m.find()) {
                GameServer.reply(ex, 200, data);
                return;
            }
            int start = Math.min(Integer.parseInt(m.group(1)), data.length);
            int end = Math.min(Integer.parseInt(m.group(2)) + 1, data.length);
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + data.length);
            GameServer.reply(ex, 206, Arrays.copyOfRange(data, start, end));
        } else {
            GameServer.reply(ex, 404, "not found".getBytes("UTF-8"));
        }
    }

    private static void task(HttpExchange ex, JSONObject req, String from) throws IOException, JSONException {
        if (req.optString("openid").isEmpty() || req.optString("gamekey").isEmpty()) {
            GameServer.reply(ex, 200, "{\"code\":1,\"message\":\"openid and gamekey required\",\"tasks\":[]}".getBytes("UTF-8"));
            return;
        }
        startEcho();
        String text = new String(Files.readAllBytes(new File(DIR, "tasks.json").toPath()), StandardCharsets.UTF_8)
                .replace("{server}", "http://127.0.0.1:" + ex.getLocalAddress().getPort())
                .replace("{udp_port}", String.valueOf(udpEcho.getLocalPort()))
                .replace("{tcp_port}", String.valueOf(tcpEcho.getLocalPort()))
                .replace("{log_path}", logPath);
        GameServer.reply(ex, 200, new JSONObject(text).put("ip", from).toString().getBytes("UTF-8"));
    }

    private static boolean upload(HttpExchange ex, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            return false;
        }
        // bytes kept one to one as chars, so the file part comes back unchanged
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
            int sep = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (sep < 0 || !name.find() || name.start() > sep) {
                continue;
            }
            String value = part.substring(sep + 4, part.length() - 2);
            if (part.substring(0, sep).contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String src = String.format("accounttype=%s&appid=%s&clienttype=%s&dstname=%s&gameid=%s&openid=%s&stime=%s&type=%s",
                fields.get("accounttype"), fields.get("appid"), fields.get("clienttype"), fields.get("dstname"),
                fields.get("gameid"), fields.get("openid"), fields.get("stime"), fields.get("type"));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes("UTF-8"), "HmacSHA256"));
            String sig = Base64.getEncoder().encodeToString(mac.doFinal(src.getBytes("UTF-8")));
            if (file == null || !sig.equals(fields.get("sig"))) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        UPLOADS.put(fields.get("dstname"), file);
        return true;
    }

    private static synchronized void startEcho() throws IOException {
        if (udpEcho != null) {
            return;
        }
        InetAddress local = InetAddress.getByName("127.0.0.1");
        udpEcho = new DatagramSocket(0, local);
        tcpEcho = new ServerSocket(0, 10, local);
        daemon(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udpEcho.receive(p);
                udpEcho.send(p);
            }
        });
        daemon(() -> {
            while (true) {
                Socket s = tcpEcho.accept();
                daemon(() -> {
                    try (Socket c = s) {
                        InputStream in = c.getInputStream();
                        OutputStream out = c.getOutputStream();
                        byte[] buf = new byte[2048];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    }
                });
            }
        });
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // socket closed: the echo ends
            }
        }, "transceiver-echo");
        t.setDaemon(true);
        t.start();
    }
}
