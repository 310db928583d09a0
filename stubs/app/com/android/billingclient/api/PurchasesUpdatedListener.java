/* Stand-in for Google Play Billing (the billing service is not rebuilt): only what the app calls. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
