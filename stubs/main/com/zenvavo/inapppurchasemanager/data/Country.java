// STAND-IN for the purchase manager com.zenvavo.inapppurchasemanager (not served; its billing answers unpaid).
package com.zenvavo.inapppurchasemanager.data;

import com.zenvavo.inapppurchasemanager.Const.PostcodeType;

/**
 * STAND-IN: a country where the products are sold.
 */
public class Country {
    public final String code;
    public final PostcodeType postcodeType;

    public Country(String code, PostcodeType postcodeType) {
        this.code = code;
        this.postcodeType = postcodeType;
    }
}
