/*
 * Runs Google Play in-app purchases through one shared instance, and reports each purchase over a
 * MinaManager socket before it is consumed. Callers set order fields such as orderNO, pid and sid,
 * then call initialize, which connects a BillingClient that sends every billing result back to
 * this object. payByProductId opens the billing screen. onPurchasesUpdated handles new purchases,
 * and onQueryPurchasesResponse handles already owned ones; both pass each purchase to
 * giveGoodsByMina. That method connects to MainActivity2's game server on a new thread, sends a
 * giveGoods request, and consumes the purchase only when the reply's state is 1; onConsumeResponse
 * then shows the reply through MainActivity2.
 */
package com.zalnerel.googleplay.utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalnerel.mina.MinaManager;
import com.zalnerel.ro.client.MainActivity2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's purchase, connection, query and consume listener, so every billing
 * result for this client comes back into this class.
 */
public class GooglePayAgent implements PurchasesUpdatedListener, ConsumeResponseListener, BillingClientStateListener, PurchasesResponseListener {

    /**
     * Created lazily by getInstance and never cleared.
     */
    private static GooglePayAgent instance;
    /**
     * Set by initialize. It is cast to MainActivity2 for UI calls, so it must be that type.
     */
    private Activity _activity;

    /**
     * Each initialize call replaces this with a newly built client, including the reconnects.
     */
    private BillingClient billingClient;
    /**
     * True only after setup returns OK; any other setup result, or a disconnection, sets it back
     * to false.
     */
    public boolean isBillingSetupFinished = false;

    private String TAG = "Google Pay";

    /**
     * Every server reply in giveGoodsByMina is written here before its state is parsed, failures
     * included. onConsumeResponse shows the value.
     */
    private String payResultJson = "";

    /**
     * Sent under the key "orderid" in the giveGoods request.
     */
    private String orderNO;//提交订单号
    private double money;//积分需要的钱数
    /**
     * Read only by test, through getProductId; real purchases take the product ID from the
     * Purchase.
     */
    private String productId;//商品id
    private String appName;//应用名称
    /**
     * Sent as "sid" in every giveGoods request; it must be set before a purchase reaches
     * giveGoodsByMina.
     */
    private String sid;
    /**
     * Sent as "pid" in every giveGoods request.
     */
    private String pid;

    /**
     * Public, so instances other than the shared one can exist, each with its own client and order
     * fields.
     */
    public GooglePayAgent() {
        super();
    }

    public String getOrderNO() {
        return orderNO;
    }

    public void setOrderNO(String orderNO) {
        this.orderNO = orderNO;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized GooglePayAgent getInstance() {
        if (instance == null) {
            instance = new GooglePayAgent();
        }
        return instance;
    }


    /**
     * Must run before payByProductId, consumePurchase or queryPurchases, because they dereference
     * billingClient.
     */
    public void initialize(Activity activity) {
        _activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // startConnection
        Log.d(TAG, "billingClient: " + billingClient.isReady());
        // A freshly built client is not ready, so this starts the connection; the result comes
        // back in onBillingSetupFinished or in onBillingServiceDisconnected.
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // After a successful setup, owned purchases are queried; onQueryPurchasesResponse then
        // sends each one to the server again.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onBillingSetupFinished");
            isBillingSetupFinished = true;

            JSONObject data = new JSONObject();
            try {
                data.put("type", "init");
                data.put("ok", true);
                data.put("msg", debugMessage);
            } catch (Exception e) {
                Log.e(TAG + " onBillingSetupFinished", e.getMessage(), e);
            }
            queryPurchases();
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            isBillingSetupFinished = false;
            // Rebuilds the client and reconnects; this repeats every time setup reports that the
            // service is disconnected.
            initialize(_activity);

            JSONObject data = new JSONObject();
            try {
                data.put("type", "init");
                data.put("ok", false);
                data.put("msg", "Google IAB Init diSConnected");
            } catch (Exception e) {
                Log.e(TAG + " onBillingSetupFinished", e.getMessage(), e);
            }
        } else {
            // Any other setup failure leaves the agent not ready and does not retry.
            isBillingSetupFinished = false;
            Log.e(TAG, "onBillingSetupFinished Fail: " + debugMessage);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.e(TAG, "onBillingServiceDisconnected");

        // Reconnect right away by building a new client.
        isBillingSetupFinished = false;
        // Any exception from rebuilding is caught and logged, so it does not escape the library
        // callback.
        try {
            initialize(_activity);
        } catch (Exception e) {
            Log.e(TAG + "BillingDisconnected: ", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        // Consuming is left to the server reply in giveGoodsByMina; none of the branches here
        // consumes a purchase.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Each purchase is handed to the server before it is consumed
            for (Purchase purchase : purchases) {
                JSONObject data = new JSONObject();
                try {
                    data.put("type", "purchase");
                    data.put("ok", true);
                    data.put("msg", debugMessage);
                    if (purchase != null) {
                        data.put("originalJson", purchase.getOriginalJson());
                        data.put("signature", purchase.getSignature());
                        data.put("sku", purchase.getPurchaseToken());
                    }
                } catch (JSONException ex) {
                    Log.e("google pay callback", ex.getMessage(), ex);
                }
                giveGoodsByMina(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // handle canceled.
            Log.d(TAG, "onPurchasesUpdated: User canceled the purchase");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // User bought it earlier.
            Log.d(TAG, "onPurchasesUpdated: The user already owns this item");

            // SKU still not consumed
            queryPurchases();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                    "does not recognize the configuration. If you are just getting started, " +
                    "make sure you have configured the application correctly in the " +
                    "Google Play Console. The SKU product ID must match and the APK you " +
                    "are using must be signed with release keys."
            );
        } else {
            // Unmatched result codes are only logged.
            Log.e(TAG, "onPurchasesUpdated: other error");
        }
    }


    /**
     * Each owned purchase is sent through giveGoodsByMina, so one that was never consumed is
     * reported to the server again. Each call opens its own thread and socket connection.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (int count = 0; count < list.size(); count++) {
                Purchase purchase = list.get(count);
                giveGoodsByMina(purchase);
            }
        }
    }


    /**
     * Queries one INAPP product and opens the billing screen for the matching entry. The purchase
     * result comes later in onPurchasesUpdated; launchBillingFlow's own result is only logged.
     */
    public void payByProductId(final String productId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e("Google pay", "Unsuccessful query .Error code:" + billingResult.getResponseCode());
                        } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                Log.e(TAG, "google pay skuDetailsList: " + skuDetails.toString());
                                // Only the returned entry whose SKU equals productId starts a
                                // billing flow.
                                if (productId.equals(skuDetails.getSku())) {
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    BillingResult responseCode = billingClient.launchBillingFlow(_activity, flowParams);

                                    Log.e(TAG, "google pay launchBillingFlow responseCode: " + responseCode.getResponseCode());
                                }
                            }
                        }
                    }
                });
    }

    // Consume Purchase
    public void consumePurchase(String purchaseToken) {
        // A null or empty token returns early, before any consume request is built.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            Log.d(TAG, "ConsumePurchase: purchaseToken null");
            return;
        }
        try {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            // The consume result arrives in onConsumeResponse. Exceptions, such as one from a
            // client that was never initialized, are caught and printed.
            billingClient.consumeAsync(consumeParams, this);
            Log.d(TAG, "ConsumePurchase");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK shows message code 1 together with payResultJson, the reply whose state was 1; any other
     * code shows code 0 with empty detail.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (billingResult == null) {
                Log.d(TAG, "onConsumeResponse: null BillingResult");
                return;
            }
            ((MainActivity2) _activity).showMsg(1, "購買成功", payResultJson);
        } else {
            ((MainActivity2) _activity).showMsg(0, "購買失败", "");
        }
    }

    /**
     * When the client is not ready, initialize replaces billingClient, so the query below goes to
     * the newly built client.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
            initialize(_activity);
        }

        // Only one-time products (INAPP) are queried, not subscriptions.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    public void disConnect() {
        // The null check lets this run safely before initialize.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * The lock covers only starting the thread, and the socket work runs on that new thread. Each
     * call opens its own MinaManager connection and closes it after the reply.
     */
    public synchronized void giveGoodsByMina(final Purchase purchase) {

        ((MainActivity2) _activity).showProgress(1);

        new Thread() {
            public void run() {
                MinaManager minaManager = new MinaManager();
                // Connects to MainActivity2.gameMainServerIp on MainActivity2.gamePort. If the
                // connect fails, this purchase gets a failure message and is not consumed.
                boolean success = minaManager.connect(MainActivity2.gameMainServerIp, MainActivity2.gamePort);
                if (success) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("purchaseToken", purchase.getPurchaseToken());
                    map.put("orderid", orderNO);
                    // Only the first product ID of the purchase is sent.
                    map.put("productId", purchase.getProducts().get(0));
                    map.put("pid", pid);
                    map.put("sid", sid);
                    map.put("pkg", _activity.getPackageName());
                    // A fixed string is sent as appName; the appName field is not read here.
                    map.put("appName", "小精靈");
                    // The fields are serialized to a JSON string first, so in the request "d"
                    // holds a string, not an object; for example
                    // {"type":"giveGoods","d":"{\"sid\":...}"}.
                    String data = new JSONObject(map).toString();

                    Map<String, String> request = new HashMap<String, String>();
                    request.put("type", "giveGoods");
                    request.put("d", data);

                    minaManager.writeToServer(new JSONObject(request).toString(), new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            String jsonStr = arg.toString();
                            // state starts at 0, so a reply that does not parse or has no "state"
                            // field is treated as a failure.
                            int state = 0;
                            try {
                                // The reply carries a "state" field; 1 means the goods were given
                                payResultJson = jsonStr;
                                JSONObject json = new JSONObject(payResultJson);
                                state = json.getInt("state");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            ((MainActivity2) _activity).showProgress(0);
                            // Reply {"state":1} consumes the purchase and {"state":0} shows the
                            // failure message. Any other value, such as 2, only hides the
                            // progress, so the purchase is neither consumed nor reported as
                            // failed.
                            if (state == 1) {
                                consumePurchase(purchase.getPurchaseToken());
                            } else if (state == 0) {
                                ((MainActivity2) _activity).showMsg(0, "購買失败", "");
                            }
                            // The session is closed after each reply, whatever its state.
                            minaManager.closeSession();
                        }
                    });
                } else {
                    ((MainActivity2) _activity).showProgress(0);
                    ((MainActivity2) _activity).showMsg(0, "購買失败", "");
                }
            }
        }.start();

    }

    /**
     * Sends the same giveGoods request with a fixed token string, the productId field and a
     * different fixed app name. No purchase is consumed, and only state 0 shows a message.
     */
    public synchronized void test() {

        ((MainActivity2) _activity).showProgress(1);

        new Thread() {
            public void run() {
                MinaManager minaManager = new MinaManager();
                boolean success = minaManager.connect(MainActivity2.gameMainServerIp, MainActivity2.gamePort);
                if (success) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("purchaseToken", "xxxxxxx");
                    map.put("orderid", orderNO);
                    map.put("productId", getProductId());
                    map.put("pid", pid);
                    map.put("sid", sid);
                    map.put("pkg", _activity.getPackageName());
                    map.put("appName", "部落征途");
                    String data = new JSONObject(map).toString();

                    Map<String, String> request = new HashMap<String, String>();
                    request.put("type", "giveGoods");
                    request.put("d", data);

                    minaManager.writeToServer(new JSONObject(request).toString(), new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            String jsonStr = arg.toString();
                            int state = 0;
                            try {
                                // Unlike giveGoodsByMina, the reply is not stored in
                                // payResultJson.
                                JSONObject json = new JSONObject(jsonStr);
                                state = json.getInt("state");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            ((MainActivity2) _activity).showProgress(0);
                            if (state == 0) {
                                ((MainActivity2) _activity).showMsg(0, "購買失败", "");
                            }
                            minaManager.closeSession();
                        }
                    });
                } else {
                    ((MainActivity2) _activity).showProgress(0);
                    ((MainActivity2) _activity).showMsg(0, "購買失败", "");
                }
            }
        }.start();
    }
}
