/*
 * Owns one billing client per instance, built and connected in the constructor. Purchase updates
 * and setup results from that client go to the single BillingListener. Product details found by
 * queryDetails are cached by product id; launchPurchase checks this cache first and runs a lookup
 * when the id is missing, so a later purchase of the same product skips the lookup. After release
 * the client field is null, and the public methods return at once without calling any listener, so
 * release belongs at the end of the screen's use.
 */
package app.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps one BillingClient for a screen: connects on creation and then reports the purchases the
 * user still owns, looks up products, starts purchase flows, consumes and lists owned purchases,
 * and reports to one BillingListener.
 */
public class BillingManager {

    /**
     * Callers implement the callbacks they need; the others do nothing. Setup success is reported
     * to onSetupFinished, onBillingClientSetupFinished and onConnected alike, a setup failure to
     * onSetupFailed, onSetupBillingFail and onServiceError.
     */
    public interface BillingListener {
        default void onSetupFinished() {
        }

        default void onBillingClientSetupFinished() {
        }

        default void onConnected() {
        }

        default void onSetupFailed(BillingResult billingResult) {
        }

        default void onSetupBillingFail(BillingResult billingResult) {
        }

        default void onServiceError(String errorMessage, int errorCode) {
        }

        default void onPurchaseFailed(BillingResult result) {
        }

        /**
         * Gets both the purchases from a finished purchase flow and the owned list from
         * restoreActivePurchases, with nothing to tell the two cases apart.
         */
        default void onPurchasesUpdated(List<Purchase> purchases) {
        }

        /**
         * token is the purchase token the library passes back; result is a BillingResponseCode
         * value, OK on success.
         */
        default void onConsumeFinished(String token, int result) {
        }
    }

    private final Activity activity;
    private final BillingListener listener;
    /**
     * Product details by product id, filled by every answered lookup in queryDetails. Entries are
     * only added or replaced, never removed.
     */
    private final Map<String, ProductDetails> details = new HashMap<>();
    /**
     * Null after release(); the public methods check it before doing anything.
     */
    private BillingClient billingClient;

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Anything but an OK update with a non-null list counts as a failure, so a flow the user
        // cancels (USER_CANCELED) also reaches onPurchaseFailed.
        billingClient = BillingClient.newBuilder(activity)
                .setListener((billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        listener.onPurchasesUpdated(purchases);
                    } else {
                        listener.onPurchaseFailed(billingResult);
                    }
                })
                .enablePendingPurchases()
                .build();
        // The connection starts inside the constructor, so listener calls can arrive as soon as
        // the manager exists. A disconnect is only passed on through onServiceError with
        // SERVICE_DISCONNECTED; nothing reconnects here.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The three success callbacks run in this fixed order, before the owned
                    // purchases are queried.
                    listener.onSetupFinished();
                    listener.onBillingClientSetupFinished();
                    listener.onConnected();
                    // Purchases still owned (not yet consumed or acknowledged by the app) are handed
                    // over at once, as after a purchase flow.
                    restoreActivePurchases();
                } else {
                    listener.onSetupFailed(billingResult);
                    listener.onSetupBillingFail(billingResult);
                    // onServiceError gets the library's debug message and the raw response code of
                    // the failed setup.
                    listener.onServiceError(billingResult.getDebugMessage(), billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                listener.onServiceError("Billing service disconnected", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            }
        });
    }

    /** Looks up the products; the details found are kept for later purchase flows. */
    public void queryDetails(List<QueryProductDetailsParams.Product> products, final ProductDetailsResponseListener responseListener) {
        // After release no lookup happens, and responseListener is never called.
        if (billingClient == null) {
            return;
        }
        // Null entries are dropped so the params builder gets only real products; for example, [a,
        // null, b] is queried as [a, b].
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : products) {
            if (p != null) {
                list.add(p);
            }
        }
        if (list.isEmpty()) {
            // Nothing to look up: answered at once with no details.
            responseListener.onProductDetailsResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK).build(), new ArrayList<ProductDetails>());
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(list).build();
        // Results are cached before the caller's listener runs, so a caller such as launchPurchase
        // can read them from details. The listener is called on every answer, errors included,
        // with the list exactly as the library gave it.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (productDetailsList != null) {
                for (ProductDetails d : productDetailsList) {
                    details.put(d.getProductId(), d);
                }
            }
            responseListener.onProductDetailsResponse(billingResult, productDetailsList);
        });
    }

    /**
     * Another name for queryDetails; it behaves the same.
     */
    public void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> products, ProductDetailsResponseListener responseListener) {
        queryDetails(products, responseListener);
    }

    /** Starts the purchase flow of one "inapp" product, looking it up first if needed. */
    public void launchPurchase(final String productId) {
        if (billingClient == null) {
            return;
        }
        // A product cached by an earlier lookup starts its flow at once, whatever its product
        // type.
        ProductDetails d = details.get(productId);
        if (d != null) {
            startFlow(d);
            return;
        }
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        // Only the INAPP type is asked for here, so ids of another type have to be in details
        // already, from queryDetails.
        list.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        queryDetails(list, (billingResult, productDetailsList) -> {
            // Reads the cache, which queryDetails has just filled, rather than the callback list.
            // A failed lookup passes its own result on. An OK answer without this id is turned
            // into ITEM_UNAVAILABLE with a "Product not found" message.
            ProductDetails found = details.get(productId);
            if (found != null) {
                startFlow(found);
            } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onPurchaseFailed(billingResult);
            } else {
                listener.onPurchaseFailed(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                        .setDebugMessage("Product not found: " + productId).build());
            }
        });
    }

    /**
     * Another name for launchPurchase.
     */
    public void launchBillingFlow(String productId) {
        launchPurchase(productId);
    }

    private void startFlow(ProductDetails productDetails) {
        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        list.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        // launchBillingFlow only tells whether the flow could start; the purchase outcome arrives
        // later in the client listener set in the constructor.
        BillingResult result = billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onPurchaseFailed(result);
        }
    }

    /** Consumes a purchase; the result code comes back in onConsumeFinished. */
    public void consume(String purchaseToken) {
        if (billingClient == null) {
            return;
        }
        // The token and response code from the library go to onConsumeFinished unchanged, whether
        // or not the consume succeeded.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (billingResult, token) -> listener.onConsumeFinished(token, billingResult.getResponseCode()));
    }

    /** Lists the purchases the user still owns and hands them to onPurchasesUpdated. */
    public void restoreActivePurchases() {
        if (billingClient == null) {
            return;
        }
        // Only INAPP purchases are listed. An OK answer goes to onPurchasesUpdated even when the
        // list is empty; any other code goes to onPurchaseFailed.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        listener.onPurchasesUpdated(purchases);
                    } else {
                        listener.onPurchaseFailed(billingResult);
                    }
                });
    }

    /**
     * A second call does nothing because the field is already null. The manager cannot connect
     * again afterwards, since only the constructor connects.
     */
    public void release() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Same as release.
     */
    public void destroy() {
        release();
    }
}
