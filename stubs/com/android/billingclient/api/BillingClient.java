// Stand-in for Google Play Billing's BillingClient. No Play Store is reached. The store offers the products
// of catalogue.txt beside this file (read from the working directory), with their prices, and answers unpaid:
// a launched purchase flow ends as cancelled unless a test's own call (addPurchase) set a purchase for it.
// Results reach the caller on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    static final String CATALOGUE = "stubs/com/android/billingclient/api/catalogue.txt";

    /** One store per application, so every app (and every test) starts with the catalogue and no purchase. */
    private static final Map<Context, Store> STORES = new WeakHashMap<>();

    private static final class Store {
        final List<ProductDetails> products = new ArrayList<>();
        /** By product id: the purchase that the next flow for that product ends in. */
        final Map<String, Purchase> nextPurchases = new HashMap<>();
        final List<Purchase> purchases = new ArrayList<>();

        Store() {
            try {
                for (String line : Files.readAllLines(Paths.get(CATALOGUE), StandardCharsets.UTF_8)) {
                    String[] f = line.split("\\|");
                    if (!line.startsWith("#") && f.length == 5) {
                        products.add(new ProductDetails(f[0], f[1], f[2], Long.parseLong(f[3]), f[4]));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private final Store store;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = storeOf(context);
        this.listener = listener;
    }

    private static synchronized Store storeOf(Context context) {
        return STORES.computeIfAbsent(context.getApplicationContext(), app -> new Store());
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            for (ProductDetails known : store.products) {
                if (known.getProductId().equals(wanted.productId) && known.getProductType().equals(wanted.productType)) {
                    found.add(known);
                }
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase purchase = store.nextPurchases.remove(productId);
        if (purchase == null) {
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null));
        } else {
            store.purchases.add(purchase);
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(OK), Collections.singletonList(purchase)));
        }
        return new BillingResult(OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = ITEM_NOT_OWNED;
        for (Purchase purchase : store.purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                code = OK;
            }
        }
        BillingResult result = new BillingResult(code);
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** Stand-in only, for tests: the next purchase flow for this product ends in this (unacknowledged) purchase. */
    public static Purchase addPurchase(Context context, String productId, String orderId, String purchaseToken) {
        Purchase purchase = new Purchase(productId, orderId, purchaseToken);
        storeOf(context).nextPurchases.put(productId, purchase);
        return purchase;
    }
}
