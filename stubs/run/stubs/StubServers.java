/*
 * Stand-ins for the two servers the app talks to, both on this machine:
 * - the game server (the app's MINA peer), port 9123 or the system property "stubs.game.port":
 *   "login" registers an unknown account or checks a known one's password; "giveGoods" delivers an
 *   order once for each purchase token. Accounts and orders live in memory.
 * - the config server, http://127.0.0.1:9090/g/server/sdt.json?pkg=...: the game host
 *   ("stubs.config.url", by default 127.0.0.1), the game version ("stubs.config.version", by
 *   default 1) and the test flag ("stubs.config.ir", by default 0).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.zalnerel.mina.MinaManager;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServers {

    /** Delivered orders: purchase token to the order as the app sent it. */
    public static final Map<String, String> ORDERS = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<String, String>();

    private static NioSocketAcceptor gameServer;
    private static HttpServer configServer;

    public static void start() throws IOException {
        startGameServer();
        startConfigServer();
    }

    public static void stop() {
        stopConfigServer();
        stopGameServer();
    }

    public static synchronized void startGameServer() throws IOException {
        gameServer = new NioSocketAcceptor();
        gameServer.setReuseAddress(true);
        gameServer.getFilterChain().addLast("codec", MinaManager.textLineCodec());
        gameServer.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                session.write(answer(message.toString()));
            }
        });
        gameServer.bind(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.game.port", 9123)));
    }

    public static synchronized void stopGameServer() {
        if (gameServer != null) {
            gameServer.dispose(true);
            gameServer = null;
        }
    }

    public static synchronized void startConfigServer() throws IOException {
        configServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 9090), 0);
        configServer.createContext("/", exchange -> {
            int code = 200;
            String body;
            String query = exchange.getRequestURI().getQuery();
            if (!"/g/server/sdt.json".equals(exchange.getRequestURI().getPath())) {
                code = 404;
                body = "not found";
            } else if (query == null || !query.matches("(.*&)?pkg=[^&]+.*")) {
                code = 400;
                body = "pkg missing";
            } else {
                body = new JSONObject(Map.of(
                        "url", System.getProperty("stubs.config.url", "127.0.0.1"),
                        "version", System.getProperty("stubs.config.version", "1"),
                        "ir", System.getProperty("stubs.config.ir", "0"))).toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        configServer.start();
    }

    public static synchronized void stopConfigServer() {
        if (configServer != null) {
            configServer.stop(0);
            configServer = null;
        }
    }

    static String answer(String line) {
        try {
            JSONObject request = new JSONObject(line);
            JSONObject d = new JSONObject(request.optString("d", "{}"));
            switch (request.optString("type")) {
                case "login":
                    return login(d);
                case "giveGoods":
                    return giveGoods(d);
                default:
                    return reply(0, "不支援的請求", "");
            }
        } catch (JSONException e) {
            return reply(0, "請求格式錯誤", "");
        }
    }

    private static String login(JSONObject d) throws JSONException {
        String userName = d.optString("userName");
        String password = d.optString("password");
        if (userName.isEmpty()) {
            return reply(0, "缺少賬號", "");
        }
        String known = ACCOUNTS.putIfAbsent(userName, password);
        if (known != null && !known.equals(password)) {
            return reply(0, "密碼錯誤", "");
        }
        JSONObject record = new JSONObject();
        record.put("username", userName);
        record.put("password", password);
        record.put("token", UUID.nameUUIDFromBytes(userName.getBytes(StandardCharsets.UTF_8)).toString());
        return reply(1, "登陸成功", new JSONArray().put(record).toString());
    }

    private static String giveGoods(JSONObject d) {
        if (d.optString("productId").isEmpty()) {
            return reply(0, "缺少商品", "");
        }
        if (ORDERS.putIfAbsent(d.optString("purchaseToken"), d.toString()) != null) {
            return reply(0, "訂單已發貨", "");
        }
        return reply(1, "發貨成功", d.toString());
    }

    private static String reply(int state, String msg, String data) {
        return new JSONObject(Map.of("state", state, "msg", msg, "data", data)).toString();
    }
}
