package com.android.billingclient.api;

/** Test code alone: whether the billing stand-in's purchases launched from now on are paid. */
public class TestBilling {

    public static void setPurchasesPaid(boolean paid) {
        synchronized (BillingClient.class) {
            BillingClient.purchasesPaid = paid;
        }
    }
}
