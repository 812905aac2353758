/*
 * Loads the subscription products from the in-app purchase configuration, shows their product ids
 * as list rows and starts a purchase for the row that is tapped. The products and the row labels
 * are built in the same order in onCreate, so a row position indexes _products directly. The
 * purchase outcome comes back through onPurchaseFinished. On success it closes the screen;
 * otherwise it leaves the screen open with an alert.
 */
package com.zenvavo.laurene.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvavo.inapppurchasemanager.Const.PurchaseType;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.util.Helper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The app's own subscription screen: lists the subscription products and buys the one chosen.
 * Returns RESULT_OK once a purchase is made.
 */
public class SubscriptionActivity extends BaseActivity {

    /**
     * Filled once in onCreate, in the same order as the rows, so a click position maps straight to
     * its product.
     */
    private final List<Product> _products = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        Configuration configuration = Helper.getInAppPurchaseManagerConfiguration(this);
        // With no subscription entry in the configuration the lookup gives null, so nothing is
        // added and the list shows no rows.
        List<Product> listingProducts = configuration.listingProducts.get(PurchaseType.Subscription.apiName);
        if (listingProducts != null) {
            _products.addAll(listingProducts);
        }

        List<String> productIds = new ArrayList<>();
        for (Product product : _products) {
            productIds.add(product.productId);
        }

        ListView listView = findViewById(R.id.subscription_products);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, productIds));
        listView.setOnItemClickListener(this::onProductClick);
    }

    private void onProductClick(AdapterView<?> parent, View view, int position, long id) {
        Product product = _products.get(position);
        Timber.d("Purchasing %s", product.productId);

        // The helper gets this screen and a callback, and the result is handled in
        // onPurchaseFinished, not here.
        InAppPurchaseHelper.purchase(this, product, this::onPurchaseFinished);
    }

    private void onPurchaseFinished(boolean purchased) {
        if (purchased) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            // Any false result shows this same text and keeps the list open for another choice.
            Helper.showErrorAlert(this, getString(R.string.screen_subscription_error_billing_unavailable));
        }
    }
}
