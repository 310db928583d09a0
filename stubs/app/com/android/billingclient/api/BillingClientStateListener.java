/* Stand-in for Google Play Billing (the billing service is not rebuilt): only what the app calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
