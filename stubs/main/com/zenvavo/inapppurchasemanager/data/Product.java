// STAND-IN for the purchase manager com.zenvavo.inapppurchasemanager (not served; its billing answers unpaid).
package com.zenvavo.inapppurchasemanager.data;

import com.zenvavo.inapppurchasemanager.Const.PurchaseType;

/**
 * STAND-IN: a product of the store.
 */
public class Product {
    public final String productId;
    public final PurchaseType purchaseType;

    public Product(String productId, PurchaseType purchaseType) {
        this.productId = productId;
        this.purchaseType = purchaseType;
    }
}
