/*
 * Mutable record of one purchase's details, with purchaseState typed by the Play Billing library's
 * PurchaseState.
 */
package com.obnotia.inapp;

public class PurchaseData {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public com.android.billingclient.api.Purchase.PurchaseState purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public boolean autoRenewing;
}
