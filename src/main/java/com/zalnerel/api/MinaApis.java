/*
 * Sends each game-server request from a new thread over its own MinaManager session and reports
 * back through a Callback posted to the main looper. login and createOrder only build the data
 * map. request wraps that map as {"type", "d"}, waits for one reply line and closes the session.
 * finish then picks onSuccess or onFailure from the reply's state and calls onFinish.
 */
package com.zalnerel.api;

import android.os.Handler;
import android.os.Looper;

import com.zalnerel.AppConfig;
import com.zalnerel.mina.MinaManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Requests to the game server, each on its own session and thread. A request is
 * {"type": ..., "d": "<data as a JSON string>"}, the reply {"state", "msg", "data"}: state 1 is success.
 */
public class MinaApis {

    /**
     * Also the failure text when no session opens or the reply cannot be read; onFailure then gets
     * state -1 with it.
     */
    public static final String CONNECT_FAILED = "伺服器連接失敗，請稍後重試";

    public static void login(String account, String password, String pkg, Callback cb) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("userName", account);
        data.put("password", password);
        data.put("pkg", pkg);
        request("login", data, cb);
    }

    /**
     * extInfo is copied first, so productId and purchaseToken overwrite any same keys and the
     * caller's map is left unchanged; a null extInfo throws from the HashMap copy constructor.
     */
    public static void createOrder(String productId, String purchaseToken, Map<String, String> extInfo, Callback cb) {
        Map<String, String> data = new HashMap<String, String>(extInfo);
        data.put("productId", productId);
        data.put("purchaseToken", purchaseToken);
        request("giveGoods", data, cb);
    }

    private static void request(final String type, final Map<String, String> data, final Callback cb) {
        // Bound to the main looper, so every callback runs there whichever thread called request.
        final Handler main = new Handler(Looper.getMainLooper());
        // Posted before the worker starts, and the main queue runs posts in order, so onPreStart
        // always precedes the later finish post.
        main.post(new Runnable() {
            @Override
            public void run() {
                cb.onPreStart();
            }
        });
        new Thread() {
            public void run() {
                // A one-slot array lets the observer, which runs on this same thread inside
                // writeToServer, pass the line out; it stays null when connect fails or no reply
                // arrives.
                final String[] reply = new String[1];
                MinaManager manager = new MinaManager();
                if (manager.connect(AppConfig.GAMEHOST, AppConfig.GAMEPORT)) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("type", type);
                    // The data is encoded twice: "d" holds a JSON string, for example
                    // {"type":"login","d":"{\"userName\":\"u\",...}"}.
                    params.put("d", new JSONObject(data).toString());
                    manager.writeToServer(new JSONObject(params).toString(), new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            reply[0] = arg.toString();
                        }
                    });
                    // Closed only here, because a failed connect has already disposed its own
                    // connector.
                    manager.closeSession();
                }
                int state = -1;
                String text = CONNECT_FAILED;
                try {
                    // A null reply, text that is not JSON or a reply lacking an int state throws
                    // here, leaving state -1 and CONNECT_FAILED.
                    JSONObject json = new JSONObject(reply[0]);
                    state = json.getInt("state");
                    // With state 1 the text is the reply's data field, otherwise its msg; a
                    // missing field gives an empty string.
                    text = json.optString(state == 1 ? "data" : "msg");
                } catch (Exception e) {
                    // no session, no reply or an unreadable one: the connection failed
                }
                finish(main, cb, state, text);
            }
        }.start();
    }

    private static void finish(Handler main, final Callback cb, final int state, final String text) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (state == 1) {
                    cb.onSuccess(text);
                } else {
                    cb.onFailure(state, text);
                }
                // Runs in the same post after either outcome, so it always follows onSuccess or
                // onFailure.
                cb.onFinish();
            }
        });
    }
}
