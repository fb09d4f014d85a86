/*
 * Callbacks that PlayStoreBilling posts on the main thread for fetched products, successful
 * purchases, errors and acknowledgements.
 */
package com.lorderel.app.handler;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PlayStoreBillingListener {
    void onProductsFetched(List<ProductDetails> details);
    void onPurchaseSuccess(Purchase purchase);
    void onPurchaseError(String msg);
    void onPurchaseAcknowledged();
}
