// STAND-IN for the purchase manager com.zenvavo.inapppurchasemanager (not served; its billing answers unpaid).
package com.zenvavo.inapppurchasemanager;

/**
 * STAND-IN for the purchase manager's constants.
 */
public final class Const {
    public enum PostcodeType { Optional, Required, None }

    public enum PurchaseType {
        OneTime("inapp"),
        Subscription("subs");

        public final String apiName;

        PurchaseType(String apiName) {
            this.apiName = apiName;
        }
    }
}
