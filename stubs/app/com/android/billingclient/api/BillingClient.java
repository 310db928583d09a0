/*
 * Stand-in for Google Play Billing (the billing service is not rebuilt): only what the app calls.
 * Purchases are unpaid; only the tests' own code makes them paid, by writing purchasesPaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Purchases are unpaid (USER_CANCELED); nothing here or in the app makes them paid. A paid product
 * stays owned, for every client, until its purchase is consumed. Callbacks come on the main thread.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** Written by the tests' own code alone, under the class's lock. */
    static boolean purchasesPaid = false;
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build() checks neither this call nor the listener, whereas Play
         * Billing's build() throws when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        // Always reports OK on the next main-loop turn and never calls
        // onBillingServiceDisconnected, unlike Play Billing, which binds to the Play Store service
        // and can fail.
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        // Makes a SkuDetails for every requested id, known or not and without a price, while Play
        // Billing returns details only for products it knows.
        main.post(() -> detailsListener.onSkuDetailsResponse(result(), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result();
        }
        final String productId = params.getSkuDetails().getSku();
        final BillingResult outcome;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (owned.containsKey(productId)) {
                outcome = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                purchases = null;
            } else if (!purchasesPaid) {
                outcome = new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not paid.");
                purchases = null;
            } else {
                Purchase purchase = newPurchase(productId);
                owned.put(productId, purchase);
                outcome = result();
                purchases = Collections.singletonList(purchase);
            }
        }
        main.post(() -> listener.onPurchasesUpdated(outcome, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener purchasesListener) {
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = ready ? new ArrayList<Purchase>(owned.values()) : new ArrayList<Purchase>();
        }
        final BillingResult billingResult = result();
        main.post(() -> purchasesListener.onQueryPurchasesResponse(billingResult, purchases));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.getPurchaseToken();
        boolean consumed = false;
        synchronized (BillingClient.class) {
            if (ready) {
                consumed = owned.values().removeIf(purchase -> purchase.getPurchaseToken().equals(token));
            }
        }
        final BillingResult billingResult = consumed || !ready ? result()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
        main.post(() -> consumeListener.onConsumeResponse(billingResult, token));
    }

    private BillingResult result() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The client is not connected.");
    }

    private Purchase newPurchase(String productId) {
        String token = UUID.randomUUID().toString();
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("packageName", context.getPackageName());
        json.put("productId", productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", token);
        String originalJson = new JSONObject(json).toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            // The signature is a Base64 SHA-256 digest of the JSON, not a Play signature that the
            // app's public key would verify.
            return new Purchase(originalJson, Base64.encodeToString(digest, Base64.NO_WRAP), token, productId);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
