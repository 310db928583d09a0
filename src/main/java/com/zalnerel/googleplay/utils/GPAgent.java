/*
 * Runs Google Play in-app purchases through one shared instance, and reports each purchase to a
 * server through MinaApis.createOrder before consuming it. initialize builds a BillingClient that
 * uses this object as its purchase, connection, query and consume listener, so those results all
 * come back here. payByProductId looks up the product and opens the billing screen, and
 * onPurchasesUpdated passes each new purchase to giveGoodsByMina. That method sends the order on a
 * new thread, and only when the server succeeds does it consume the purchase; onConsumeResponse
 * then shows the stored server reply. The activity given to initialize must be a MainActivity2,
 * because the callbacks cast it to that type.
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
import com.zalnerel.api.Callback;
import com.zalnerel.api.MinaApis;
import com.zalnerel.ro.client.MainActivity2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GPAgent implements PurchasesUpdatedListener, ConsumeResponseListener, BillingClientStateListener, PurchasesResponseListener {

    /**
     * Created lazily by getInstance and never cleared, so initialize may run again on the same
     * object.
     */
    private static GPAgent instance;
    /**
     * Set by initialize and used for the package name, for launching the billing flow and, cast to
     * MainActivity2, for progress and messages.
     */
    private Activity _activity;

    /**
     * Each initialize call replaces this with a newly built client, including the reconnects
     * started from the setup and disconnect callbacks.
     */
    private BillingClient billingClient;
    /**
     * True only after onBillingSetupFinished gets OK; any other setup result, or a disconnection,
     * sets it back to false.
     */
    public boolean isBillingSetupFinished = false;

    private String TAG = "Google Pay";

    /**
     * Holds the latest success response from createOrder, and onConsumeResponse shows it. A newer
     * response overwrites it, so with two purchases in flight the message shows whichever reply
     * came last.
     */
    private String payResultJson;

    /**
     * Request fields for createOrder. giveGoodsByMina adds a key only when it is absent, so values
     * put in by setOrderMap or by an earlier purchase stay in place for later ones.
     */
    private Map<String, String> orderMap = new HashMap<>();

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized GPAgent getInstance() {
        if (instance == null) {
            instance = new GPAgent();
        }
        return instance;
    }

    public Map<String, String> getOrderMap() {
        return orderMap;
    }

    /**
     * The map given here is the same object that giveGoodsByMina and test later extend in place.
     */
    public void setOrderMap(Map<String, String> orderMap) {
        this.orderMap = orderMap;
    }

    /**
     * Must run before any method that uses billingClient, because they all dereference it.
     */
    public void initialize(Activity activity) {
        _activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // startConnection
        Log.d(TAG, "billingClient: " + billingClient.isReady());
        // A freshly built client is not yet ready, so this normally starts the connection. The
        // outcome arrives in onBillingSetupFinished or in onBillingServiceDisconnected.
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
        // After a successful setup, purchases the account already owns are queried, and the result
        // lands in onQueryPurchasesResponse.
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
            // Rebuilds the client and reconnects; this happens again every time setup reports that
            // the service is disconnected.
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
        // Called by the library when a connection drops after setup. Any exception from rebuilding
        // is caught, so it does not escape the callback.
        Log.e(TAG, "onBillingServiceDisconnected");

        // Reconnect right away by building a new client.
        isBillingSetupFinished = false;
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
        // Purchases are not consumed here; consuming waits until giveGoodsByMina gets a success
        // from the server.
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
            // Any code not matched above is only logged, and no purchase is handed on.
            Log.e(TAG, "onPurchasesUpdated: other error");
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (int count = 0; count < list.size(); count++) {
                Purchase purchase = list.get(count);
            }
        }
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
     * OK shows message code 1 together with payResultJson, the reply stored by giveGoodsByMina;
     * any other code shows code 0 with empty detail.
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
        // The null check lets this run safely before initialize; a client that is not ready is
        // left alone.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * The lock is held only while the thread is started. The map is read and filled inside that
     * thread, after the lock is released.
     */
    public synchronized void giveGoodsByMina(final Purchase purchase) {

        ((MainActivity2) _activity).showProgress(1);

        new Thread() {
            public void run() {
                final Map<String, String> map = getOrderMap();
                // Starting from an empty orderMap, the map ends up with purchaseToken, productId,
                // orderNO set to "" and pkg set to the app's package name.
                if (!map.containsKey("purchaseToken")) {
                    map.put("purchaseToken", purchase.getPurchaseToken());
                }
                if (!map.containsKey("productId")) {
                    // Only the first product ID of the purchase is used, here and in the
                    // createOrder call.
                    map.put("productId", purchase.getProducts().get(0));
                }
                if (!map.containsKey("orderNO")) {
                    map.put("orderNO", "");
                }
                if (!map.containsKey("pkg")) {
                    map.put("pkg", _activity.getPackageName());
                }

                MinaApis.createOrder(purchase.getProducts().get(0), purchase.getPurchaseToken(), map, new Callback() {
                    @Override
                    public void onPreStart() {
                        super.onPreStart();
                        ((MainActivity2) _activity).showProgress(1);
                    }

                    // The response is stored before consumePurchase, so onConsumeResponse has it
                    // to show. If the server fails, the purchase stays unconsumed.
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        payResultJson = response;
                        consumePurchase(purchase.getPurchaseToken());
                        ((MainActivity2) _activity).showProgress(0);
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        super.onFailure(statusCode, error);
                        ((MainActivity2) _activity).showMsg(0, "購買失败", "");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                });
            }
        }.start();

    }

    /**
     *  test purpose
     */
    public synchronized void test() {

        ((MainActivity2) _activity).showProgress(1);

        // Sends a fixed token string instead of a real purchase token, and reads productId from
        // orderMap, so the caller must put productId there first or createOrder gets null.
        new Thread() {
            public void run() {
                final Map<String, String> map = getOrderMap();
                if (!map.containsKey("purchaseToken")) {
                    map.put("purchaseToken", "xxxxxx");
                }
                if (!map.containsKey("pkg")) {
                    map.put("pkg", _activity.getPackageName());
                }
                MinaApis.createOrder(map.get("productId"), "xxxxxx", map, new Callback() {

                    @Override
                    public void onPreStart() {
                        super.onPreStart();
                        ((MainActivity2) _activity).showProgress(1);
                    }

                    // Stores the response but consumes nothing, because no Play purchase is
                    // involved.
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        payResultJson = response;
                        ((MainActivity2) _activity).showProgress(0);
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        super.onFailure(statusCode, error);
                        ((MainActivity2) _activity).showMsg(0, "購買失败", "");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                });
            }
        }.start();
    }

    /**
     * Should run after setup has succeeded. The purchase result comes later in onPurchasesUpdated,
     * not from this method; launchBillingFlow's returned result is only logged.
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
}
