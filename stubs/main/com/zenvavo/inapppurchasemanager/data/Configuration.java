// STAND-IN for the purchase manager com.zenvavo.inapppurchasemanager (not served; its billing answers unpaid).
package com.zenvavo.inapppurchasemanager.data;

import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the purchase manager's configuration.
 */
public class Configuration {
    public final List<Country> countries;
    public final List<Product> products;
    public final Map<String, List<Product>> listingProducts;

    public Configuration(List<Country> countries, List<Product> products, Map<String, List<Product>> listingProducts) {
        this.countries = countries;
        this.products = products;
        this.listingProducts = listingProducts;
    }
}
