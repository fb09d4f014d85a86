/*
 * Runs Google Play in-app purchases priced to match books. The constructor builds a BillingClient
 * and connects, and a successful setup queries a fixed list of product ids, caches the answer and
 * hands it to the listener. A caller maps a book price to a cached ProductDetails with
 * getProductDetails and passes it to launchBillingFlow. Play then reports the outcome to
 * onPurchasesUpdated, which consumes each purchase, reports success and acknowledges it. Every
 * listener callback is posted through one main-looper Handler, so callbacks run on the UI thread.
 */
package com.lorderel.app.handler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lorderel.app.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class PlayStoreBilling implements PurchasesUpdatedListener,
        AcknowledgePurchaseResponseListener {

    private PlayStoreBillingListener listener;
    private BillingClient billingClient;
    /**
     * Shared by all callback paths; on a purchase error every pending message on it is cleared,
     * which also drops product or success callbacks not yet run.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the first non-empty product query returns, and getProductDetails returns
     * null until then.
     */
    private List<ProductDetails> productDetailsList;

    public PlayStoreBilling(Context context, PlayStoreBillingListener listener) {
        this.listener = listener;
        // Set up purchase updates
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Connecting starts at once, so product details arrive asynchronously some time after
        // construction, and they are fetched only from a successful setup callback.
        startConnection();
    }
    /***
     * Start In-App Purchase Connection
     */
    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any other response code leaves productDetailsList null, so every later price
                // lookup returns null.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready, query the products
                    fetchProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
    /**
     * Fetch Available Product
     */
    private void fetchProducts() {
        // Query for available products
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(createProductList()).build();

        billingClient.queryProductDetailsAsync(params,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // A null or empty answer is ignored: the cached list stays as it was and
                        // the listener is not called.
                        if(productDetailsList!= null && !productDetailsList.isEmpty()) {
                            PlayStoreBilling.this.productDetailsList = productDetailsList;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProductsFetched(productDetailsList);
                                }
                            });
                        }
                    }
                });
    }
    /**
     * Create Available Product List
     */
    private List<QueryProductDetailsParams.Product> createProductList() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Produces ids audiobook_t2 through audiobook_t100 inclusive, 99 one-time (INAPP) products
        // sent in a single query.
        for(int i =2; i<=100; i++) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("audiobook_t"+i)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        return productList;
    }

    /***
     * Start In App Purchase Flow For the given book
     */
    public void launchBillingFlow(Activity activity, ProductDetails productDetails) {
        // getProductDetails returns null when no product is within range or products have not
        // arrived yet, so that case reaches the listener as a purchase error and no flow is
        // started.
        if(productDetails==null) {
            if(listener!=null) {
                listener.onPurchaseError("No matching book prices found. Please purchase book from LordeRel.com");
            }
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build());
        // Set up purchase parameters
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch purchase flow
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }
    /**
     * Purchase Updated Listener
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with a null purchase list is not treated as success; it falls through to the final
        // error branch.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            handler.removeCallbacksAndMessages(null);
            // Each error first clears the handler queue and reports after 100 ms, so several
            // errors within that window reach the listener once, carrying the latest debug
            // message.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseError(billingResult.getDebugMessage());
                }
            }, 100);
        } else {
            // Handle any other error codes.
            handler.removeCallbacksAndMessages(null);
            // Same delayed, single report as the cancel case, for every other response code.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseError(billingResult.getDebugMessage());
                }
            }, 100);
        }
    }
    /**
     * Consume the purchase, notify the listener and acknowledge it
     */
    private void handlePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // This local name hides the listener field, so the success post below reaches the field
        // through PlayStoreBilling.this.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    PlayStoreBilling.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PlayStoreBilling.this.listener.onPurchaseSuccess(purchase);
                        }
                    });
                    // Reached only after a successful consume; when consuming fails, the listener
                    // hears nothing and no acknowledge is attempted.
                    acknowledgePurchaseIfNot(purchase);
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Reports to the listener for every acknowledge result, since the response code is not
     * checked.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult acknowledgePurchaseResponseResult) {
        if(listener!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseAcknowledged();
                }
            });
        }
    }

    void acknowledgePurchaseIfNot(Purchase purchase) {
        // Pending purchases, which enablePendingPurchases allows, are not acknowledged here, and
        // purchases already acknowledged are skipped.
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
    }
    /**
     * Query subscription purchases
     */
    public void fetchPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {

                    }
                }
        );
    }
    /**
     * Query subscription purchase history
     */
    public void fetchPurchaseHistory() {
        billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List list) {

                    }
                }
        );
    }
    /**
     * Get Product details for the given book price
     */
    public ProductDetails getProductDetails(String price) {
        // Matching is by price, not by id: each product's name goes through ViewUtil.parseFloat
        // and the first product within 0.5 of the requested price, bounds included, is returned in
        // list order. If the price parses to 4.99, a name parsing to 5.0 lies in 4.49 to 5.49 and
        // matches, while 5.6 does not.
        float priceInFloat = ViewUtil.parseFloat(price);
        if(productDetailsList!=null) {
            for(ProductDetails details:productDetailsList) {
                float productPrice = ViewUtil.parseFloat(details.getName());
                if(productPrice==priceInFloat || (productPrice >= priceInFloat-0.5
                        && productPrice <= priceInFloat+0.5)) {
                    return details;
                }
            }
        }
        // Null means no product was in range or the list has not been fetched; launchBillingFlow
        // turns it into an error message.
        return null;
    }
}
