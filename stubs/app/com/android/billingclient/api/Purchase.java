/* Stand-in for Google Play Billing (the billing service is not rebuilt): only what the app calls. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String purchaseToken;
    private final String productId;

    /**
     * The token and product come as arguments, unlike the library's Purchase(json, signature),
     * which reads them from the JSON.
     */
    Purchase(String originalJson, String signature, String purchaseToken, String productId) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }
}
