package com.zalnerel.api;

import android.os.Handler;
import android.os.Looper;

import com.zalnerel.AppConfig;
import com.zalnerel.mina.MinaManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Requests to the game server, each on its own session and thread. A request is
 * {"type": ..., "d": "<data as a JSON string>"}, the reply {"state", "msg", "data"}: state 1 is success.
 */
public class MinaApis {

    public static final String CONNECT_FAILED = "伺服器連接失敗，請稍後重試";

    public static void login(String account, String password, String pkg, Callback cb) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("userName", account);
        data.put("password", password);
        data.put("pkg", pkg);
        request("login", data, cb);
    }

    public static void createOrder(String productId, String purchaseToken, Map<String, String> extInfo, Callback cb) {
        Map<String, String> data = new HashMap<String, String>(extInfo);
        data.put("productId", productId);
        data.put("purchaseToken", purchaseToken);
        request("giveGoods", data, cb);
    }

    private static void request(final String type, final Map<String, String> data, final Callback cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(cb::onPreStart);
        new Thread() {
            public void run() {
                MinaManager manager = new MinaManager();
                if (!manager.connect(AppConfig.GAMEHOST, AppConfig.GAMEPORT)) {
                    main.post(() -> cb.onFailure(-1, CONNECT_FAILED));
                    main.post(cb::onFinish);
                    return;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", type);
                params.put("d", new JSONObject(data).toString());
                final String[] reply = new String[1];
                manager.writeToServer(new JSONObject(params).toString(), (o, arg) -> reply[0] = arg.toString());
                manager.closeSession();
                try {
                    JSONObject json = new JSONObject(reply[0]);
                    final int state = json.getInt("state");
                    if (state == 1) {
                        final String result = json.optString("data");
                        main.post(() -> cb.onSuccess(result));
                    } else {
                        final String msg = json.optString("msg");
                        main.post(() -> cb.onFailure(state, msg));
                    }
                } catch (Exception e) {
                    main.post(() -> cb.onFailure(-1, CONNECT_FAILED));
                }
                main.post(cb::onFinish);
            }
        }.start();
    }
}
