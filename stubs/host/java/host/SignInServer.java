/*
 * Serves WeChat and Douyin sign-in endpoints on loopback through the https handler the constructor
 * installs, so get() must run before the app calls those hosts. The token endpoints check and
 * remove the codes issued here, app tokens unlock tickets, tickets sign QR requests, and the
 * second QR poll issues a fresh code.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the sign-in servers that the code calls by fixed https address (WeChat API, WeChat
 * QR connect, Douyin open API), on loopback. While it runs, https URLs to those hosts lead here;
 * other https hosts get no network, as on these machines. It answers from the request: app ids and
 * secrets from stubs/host/signin.properties, auth codes that the WeChat and Douyin stand-ins had it
 * issue (each good once), and the tokens, tickets and QR sessions it hands out itself.
 */
public final class SignInServer {

    private static final String[] HOSTS = {"api.weixin.qq.com", "open.weixin.qq.com",
            "long.open.weixin.qq.com", "open.douyin.com"};
    private static SignInServer sInstance;

    private final HttpServer server;
    private final Map<String, String> secrets = new HashMap<>();
    /** auth code -> "wechat:appId" or "douyin:clientKey", removed when used. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** access token -> app id (client credential tokens). */
    private final Map<String, String> appTokens = new ConcurrentHashMap<>();
    /** app id -> the sdk_ticket last issued. */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    /** QR uuid -> app id; the poll count for each uuid. */
    private final Map<String, String> qrSessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> qrPolls = new ConcurrentHashMap<>();
    public final Map<String, Integer> requestCounts = new ConcurrentHashMap<>();

    private SignInServer(String configFile) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            secrets.put(name, properties.getProperty(name));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        final int port = server.getAddress().getPort();
        // Java allows one URL stream handler factory per JVM and throws an Error on a second set,
        // which is why only get() constructs this.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                for (String host : HOSTS) {
                    if (host.equals(url.getHost())) {
                        // Keeps path and query but drops TLS, so handle sees the same path it
                        // dispatches on.
                        return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                    }
                }
                throw new IOException("no network to " + url.getHost());
            }
        });
        System.out.println("Sign-in server stand-in on 127.0.0.1:" + port);
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized SignInServer get() {
        if (sInstance == null) {
            try {
                sInstance = new SignInServer(System.getProperty("user.dir") + "/stubs/host/signin.properties");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    /** A code for the WeChat stand-in to hand back to appId; good once. */
    public String issueWeChatCode(String appId) {
        return issue("wechat:" + appId);
    }

    /** A code for the Douyin stand-in to hand back to clientKey; good once. */
    public String issueDouyinCode(String clientKey) {
        return issue("douyin:" + clientKey);
    }

    private String issue(String owner) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, owner);
        return code;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requestCounts.merge(path, 1, Integer::sum);
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        JsonObject answer;
        int status = 200;
        try {
            switch (path) {
                case "/sns/oauth2/access_token":
                    answer = userToken("wechat", q.get("appid"), q.get("secret"), q.get("code"));
                    break;
                case "/cgi-bin/token":
                    answer = appToken(q.get("appid"), q.get("secret"));
                    break;
                case "/cgi-bin/ticket/getticket":
                    answer = ticket(q.get("access_token"));
                    break;
                case "/connect/sdk/qrconnect":
                    answer = qrConnect(q);
                    break;
                case "/connect/l/qrconnect":
                    answer = qrPoll(q.get("uuid"));
                    break;
                case "/oauth/access_token/":
                    JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    answer = userToken("douyin", text(body, "client_key"), text(body, "client_secret"), text(body, "code"));
                    // Douyin errors become HTTP 400 with data.error_code; on success openid is
                    // renamed to open_id inside data.
                    if (answer.has("errcode")) {
                        status = 400;
                        answer = json("data", json("error_code", answer.get("errcode"), "description", answer.get("errmsg")));
                    } else {
                        answer.add("open_id", answer.remove("openid"));
                        answer = json("data", answer, "message", "success");
                    }
                    break;
                default:
                    status = 404;
                    answer = error(404, "not found");
            }
        } catch (Exception e) {
            status = 500;
            answer = error(-1, String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject userToken(String kind, String appId, String secret, String code) {
        if (appId == null || secret == null || !secret.equals(secrets.get(kind + "." + appId))) {
            return error(40125, "invalid appsecret");
        }
        String owner = code == null ? null : codes.remove(code);
        if (!(kind + ":" + appId).equals(owner)) {
            return error(40029, "invalid code");
        }
        // Tokens are SHA-1 of app id and code, and the 7200-second expiry is never enforced,
        // unlike WeChat, whose tokens lapse.
        return json("access_token", "ACCESS_" + sha1(appId + code + "token"), "expires_in", 7200,
                "refresh_token", "REFRESH_" + sha1(appId + code + "refresh"),
                "openid", "o" + sha1(appId + code).substring(0, 27), "scope", "snsapi_userinfo");
    }

    private JsonObject appToken(String appId, String secret) {
        if (appId == null || secret == null || !secret.equals(secrets.get("wechat." + appId))) {
            return error(40125, "invalid appsecret");
        }
        String token = "APP_" + UUID.randomUUID().toString().replace("-", "");
        appTokens.put(token, appId);
        return json("access_token", token, "expires_in", 7200);
    }

    private JsonObject ticket(String accessToken) {
        String appId = accessToken == null ? null : appTokens.get(accessToken);
        if (appId == null) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        String ticket = "TICKET_" + UUID.randomUUID().toString().replace("-", "");
        // Each call replaces the app's ticket, so qrConnect accepts only a signature over the
        // latest one.
        tickets.put(appId, ticket);
        return json("errcode", 0, "errmsg", "ok", "ticket", ticket, "expires_in", 7200);
    }

    /** The QR code for a signed request: SHA-1 over appid, noncestr, sdk_ticket and timestamp. */
    private JsonObject qrConnect(Map<String, String> q) throws IOException {
        String appId = q.get("appid");
        String ticket = appId == null ? null : tickets.get(appId);
        String expected = sha1("appid=" + appId + "&noncestr=" + q.get("noncestr") + "&sdk_ticket=" + ticket
                + "&timestamp=" + q.get("timestamp"));
        if (ticket == null || !expected.equals(q.get("signature"))) {
            return error(-3, "signature error");
        }
        String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        qrSessions.put(uuid, appId);
        // A blank 64x64 image, not a scannable code as WeChat returns.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_BINARY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return json("errcode", 0, "uuid", uuid, "appname", appId,
                "qrcode", json("qrcodebase64", Base64.getEncoder().encodeToString(png.toByteArray())));
    }

    /** The person scans at once: first poll 404 (scanned), then 405 with an auth code. */
    private JsonObject qrPoll(String uuid) {
        // Answers at once without holding the request as WeChat's long poll does; 402 for an
        // unknown or used uuid, since the session is removed after 405.
        String appId = uuid == null ? null : qrSessions.get(uuid);
        if (appId == null) {
            return json("wx_errcode", 402, "wx_code", "");
        }
        int polls = qrPolls.merge(uuid, 1, Integer::sum);
        if (polls == 1) {
            return json("wx_errcode", 404, "wx_code", "");
        }
        qrSessions.remove(uuid);
        return json("wx_errcode", 405, "wx_code", issueWeChatCode(appId));
    }

    private static JsonObject error(int code, String msg) {
        return json("errcode", code, "errmsg", msg);
    }

    private static JsonObject json(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            object.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value
                    : value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(String.valueOf(value)));
        }
        return object;
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
