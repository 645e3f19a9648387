// Stand-in for Google Play Billing (not served): BillingClient. No store is reached and nothing is paid:
// a purchase flow answers BILLING_UNAVAILABLE unless a test has approved that product with
// testApproveNextPurchase; the store lists only products a test added with testAddProduct.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    // The stand-in store, shared by every client of the process.
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Set<String> approved = new HashSet<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> issued = new ArrayList<>();
    private static int orderCounter;

    /** Test hook: lists a product in the stand-in store. */
    public static synchronized void testAddProduct(String productId, String productType, String formattedPrice, long priceAmountMicros) {
        catalogue.put(productId, new ProductDetails(productId, productType, formattedPrice, priceAmountMicros));
    }

    /** Test hook: the next purchase flow for this product is paid. */
    public static synchronized void testApproveNextPurchase(String productId) {
        approved.add(productId);
    }

    /** Test hook: empties the stand-in store. */
    public static synchronized void testReset() {
        catalogue.clear();
        approved.clear();
        owned.clear();
        issued.clear();
    }

    /**
     * The stand-in store's own ledger, for the server replacement's receipt check (what a real
     * server asks the store): the products of the purchase this store issued with this order id
     * and token, or null when it issued none.
     */
    public static synchronized List<String> storeIssuedProducts(String orderId, String purchaseToken) {
        for (Purchase p : issued)
            if (p.getOrderId().equals(orderId) && p.getPurchaseToken().equals(purchaseToken))
                return p.getProducts();
        return null;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored in this stub; the real client needs it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return connected;
    }

    /**
     * This always reports OK on the main thread and binds to nothing, whereas the real client
     * connects to the Play Store and can report a failure.
     */
    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        if (!connected) {
            mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), new ArrayList<>()));
            return;
        }
        final List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product p : params.getProductList()) {
                ProductDetails d = catalogue.get(p.getProductId());
                if (d != null && d.getProductType().equals(p.getProductType())) {
                    found.add(d);
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /**
     * The activity is ignored and no purchase screen is shown. Approved products are bought at
     * once; otherwise the listener gets BILLING_UNAVAILABLE while this call still returns OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        final List<String> products = new ArrayList<>();
        boolean paid = true;
        synchronized (BillingClient.class) {
            for (BillingFlowParams.ProductDetailsParams p : params.getProductDetailsParamsList()) {
                String id = p.getProductDetails().getProductId();
                if (!catalogue.containsKey(id)) {
                    return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available: " + id);
                }
                products.add(id);
                paid &= approved.contains(id);
            }
            if (paid) {
                approved.removeAll(products);
                orderCounter++;
                final Purchase purchase = new Purchase("GPA.STANDIN-" + orderCounter, "token-" + orderCounter + "-" + System.nanoTime(), products);
                owned.add(purchase);
                issued.add(purchase);
                final List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list));
                return result(BillingResponseCode.OK, "");
            }
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.BILLING_UNAVAILABLE, "No payment can be made here"), null));
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Unlike the real client, which does nothing while disconnected, this removes the owned
     * purchase even when not connected; only the reported code becomes SERVICE_DISCONNECTED.
     */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(token)) {
                    owned.remove(p);
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final int response = connected ? code : BillingResponseCode.SERVICE_DISCONNECTED;
        mainHandler.post(() -> listener.onConsumeResponse(result(response, ""), token));
    }

    /**
     * Unlike the real client, this lists owned purchases even when not connected and reports
     * SERVICE_DISCONNECTED with them; a purchase whose first product is no longer listed matches
     * any type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                ProductDetails d = catalogue.get(p.getProducts().get(0));
                if (d == null || d.getProductType().equals(params.getProductType())) {
                    list.add(p);
                }
            }
        }
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(code, ""), list));
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
