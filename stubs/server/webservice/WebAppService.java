/*
 * Stand-in for the app's web service, http://app.tradeapp.example/api/webappservice.asmx, which
 * cannot be had here. The app reaches it through the JVM's HTTP proxy settings, so it receives the
 * app's absolute request URLs as they are, and answers the XML that PublicResultModel parses
 * (Code, Msg, Result). State lives in memory.
 *
 *   java stubs/server/webservice/WebAppService.java PORT [NEWEST_VERSION_CODE [DOWNLOAD_URL]]
 *
 * GetUserRoomInfo(uid, rid)             Msg "room,sms": 1 or 0 for this user's adviser room and SMS
 *                                       subscription of that room
 * BindRoom, BindRoomSMS(uid, pwdkey,    type 1 sets, 0 cancels; refused (Result false) without uid
 *                       type, rid)      or pwdkey
 * GetAndroidVersion                     Code the newest versionCode, Msg its download address
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Serves each request by taking the path's last segment as the method name and the URL-decoded
 * query as its arguments, then answers with result's XML, or with a 404 for any other name.
 * BindRoom and BindRoomSMS add or remove the key uid/rid in their own set, which GetUserRoomInfo
 * then reads. handle is synchronized, so one request at a time touches these HashSets.
 */
public class WebAppService implements HttpHandler {
    private final Set<String> rooms = new HashSet<>();
    private final Set<String> smsRooms = new HashSet<>();
    private final int newestVersion;
    private final String downloadUrl;

    public WebAppService(int newestVersion, String downloadUrl) {
        this.newestVersion = newestVersion;
        this.downloadUrl = downloadUrl;
    }

    public static HttpServer start(int port, int newestVersion, String downloadUrl) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/webappservice.asmx/", new WebAppService(newestVersion, downloadUrl));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int version = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        String url = args.length > 2 ? args[2] : "http://app.tradeapp.example/download/guoqi.apk";
        start(port, version, url);
        System.out.println("webappservice.asmx stand-in on 127.0.0.1:" + port + ", newest version " + version);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String body;
        int status = 200;
        switch (method) {
            case "GetUserRoomInfo": {
                String key = q.get("uid") + "/" + q.get("rid");
                body = result("1", (rooms.contains(key) ? "1" : "0") + "," + (smsRooms.contains(key) ? "1" : "0"), true);
                break;
            }
            case "BindRoom":
                body = bind(rooms, q, "已设为顾问间", "已取消顾问间");
                break;
            case "BindRoomSMS":
                body = bind(smsRooms, q, "已订阅短信", "已取消订阅");
                break;
            case "GetAndroidVersion":
                body = result(String.valueOf(newestVersion), downloadUrl, true);
                break;
            default:
                status = 404;
                body = "no such method: " + method;
        }
        System.out.println(exchange.getRequestURI() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String bind(Set<String> subscribed, Map<String, String> q, String setMsg, String cancelMsg) {
        String uid = q.getOrDefault("uid", "");
        if (uid.isEmpty() || q.getOrDefault("pwdkey", "").isEmpty()) {
            return result("0", "请先登录", false);
        }
        String key = uid + "/" + q.get("rid");
        if ("1".equals(q.get("type"))) {
            subscribed.add(key);
            return result("1", setMsg, true);
        }
        subscribed.remove(key);
        return result("1", cancelMsg, true);
    }

    private static String result(String code, String msg, boolean ok) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<PublicResultModel><Code>" + code + "</Code><Msg>"
                + msg.replace("&", "&amp;").replace("<", "&lt;") + "</Msg><Result>" + ok + "</Result></PublicResultModel>";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }
}
