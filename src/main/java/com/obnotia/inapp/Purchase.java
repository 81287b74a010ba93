/*
 * Groups a SKU, its PurchaseData and a signature string.
 */
package com.obnotia.inapp;

public class Purchase {

    private String sku;
    private PurchaseData purchaseData;
    private String signature;
}
