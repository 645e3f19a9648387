/*
 * Lists one-time in-app packs from AppConfig.inAppProducts, fills in their store prices through
 * BillingManager, and turns each completed one-time purchase into a receipt sent to the server.
 * onCreateView builds the list and creates the BillingManager. Its setup callback queries product
 * details. Its purchase callback records the purchases and consumes each one whose first product
 * id is not one of five subscription ids. When a consume finishes, the matching purchase is
 * removed from the shared purchases list, matched to a Product by title, and sent with
 * ServerApi2.sendPurchaseReceipt, and a refresh event is posted. Product.title serves as the store
 * product id throughout.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.tortefen.mykara.R;

import app.billing.BillingManager;
import app.event.ValueHolder;
import app.model2.Product;
import app.model2.ServerApi2;
import app.model2.Transaction;
import v9.AppConfig;
import app.ui.RecyclerUtils;
import app.util.LoadingDialog;
import app.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PurchaseInAppFragment extends Fragment implements DiamondPackAdapter.OnItemClickListener{
    private static final String TAG = "PurchaseInAppFragment";
    private View rootView;
    private Activity activity;
    private Context context;
    private DiamondPackAdapter adapter;
    private RecyclerView recyclerView;
    protected LoadingDialog progressDialog;
    /**
     * This is the same list object as AppConfig.inAppProducts when that is non-null, so prices
     * written in queryProductDetails also land on the config list.
     */
    private List<Product> products;
    /**
     * Holds the purchases from the latest non-empty update; onConsumeFinished removes each one as
     * its consume succeeds, so a token is matched at most once.
     */
    private List<Purchase> purchases = new ArrayList<>();
    private BillingManager billingManager;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;
        this.progressDialog = new LoadingDialog(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance and its fields across configuration changes of the host.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_purchase_inapp, null);
        // The loading dialog stays up until product details arrive, or a consume or receipt
        // finishes.
        showProgress();
        initRecyclerView(rootView);
        setupBilling();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The manager is null when no view was ever created, since setupBilling runs only from
        // onCreateView.
        if (billingManager != null) {
            billingManager.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void handlePurchases(List<Purchase> pms) {
        // An empty update is ignored, so purchases recorded earlier stay in place.
        if (pms.size() > 0) {
            purchases.clear();
            purchases.addAll(pms);

            // Consume every purchase that is not a subscription
            for (Purchase pm : pms) {
                // The switch below always overwrites this initial value; only the first product id
                // of each purchase is checked.
                boolean isSubs = true;
                List<String> skus = pm.getProducts();
                String sku = skus.get(0);
                switch (sku) {
                    case "com.vnmobisofts.karaoke.viponeweek":
                    case "com.vnmobisofts.karaoke.viponemonth":
                    case "com.vnmobisofts.karaoke.vip3months":
                    case "com.vnmobisofts.karaoke.vip6months":
                    case "com.vnmobisofts.karaoke.viponeyear":
                        isSubs = true;
                        break;
                    default:
                        isSubs = false;
                        break;
                }
                if (!isSubs) {
                    // The outcome arrives asynchronously through the listener's onConsumeFinished,
                    // which looks the token up in purchases.
                    billingManager.consume(pm.getPurchaseToken());
                }
            }
        }
    }

    private void setupBilling() {
        showProgress();
        billingManager = new BillingManager(requireActivity(), new BillingManager.BillingListener() {
            @Override
            public void onConsumeFinished(String token, int result) {
                Log.d("BuySubscriptionFragment", "onConsumeFinished: token " + token + " result  result");
                PurchaseInAppFragment.this.onConsumeFinished(token, result);
            }

            @Override
            public void onSetupFinished() {

                // Details are queried only after setup completes, because the billing connection
                // must exist first.
                queryProductDetails();
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                if (purchases != null) {
                    handlePurchases(purchases);
                }
            }

            @Override
            public void onSetupFailed(BillingResult billingResult) {
                dismissProgress();
                ToastHelper.showErrorToast(requireActivity(), getString(R.string.billing_setup_fail));
                // The error toast appears while the dialog is down, and the dialog is then shown
                // again.
                showProgress();
            }
        });
    }

    private void initRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_inapp);
        adapter = new DiamondPackAdapter(context, this);
        products = new ArrayList<>();
        // Falls back to an empty list so the adapter and queryProductDetails never see null.
        if (AppConfig.inAppProducts != null) {
            products = AppConfig.inAppProducts;
        }
        adapter.setItems(products);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        RecyclerUtils.setOverScrollMode(recyclerView, View.OVER_SCROLL_ALWAYS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onItemClick(int position) {
        Log.d(TAG, "Buy in app button clicked.");
        // The position indexes the same list handed to the adapter; its title is passed as the
        // product id to buy.
        Product product = products.get(position);
        billingManager.launchPurchase(product.title);
    }

    private void onConsumeFinished(String token, int result) {
        // A result of 0 is handled as a successful consume; any other value only shows a server
        // error.
        if (result == 0) {
            // Successfully consumed
            Purchase matchedItem = null;
            for (Purchase p : purchases) {
                if (p.getPurchaseToken().equals(token)) {
                    matchedItem = p;
                    // Removing during the for-each loop is only safe because the loop breaks
                    // straight after, before the iterator advances.
                    purchases.remove(p);
                    break;
                }
            }
            if (matchedItem == null) {
                return;
            }
            // Find matched product...

            String productId = matchedItem.getProducts().get(0);
            Product pack = null;
            if (products != null && products.size() > 0) {
                for (Product p : products) {
                    if (p.title.equals(productId)) {
                        pack = p;
                        break;
                    }
                }
            }

            // If no listed pack has that id, no receipt is sent and the consume is otherwise
            // ignored.
            if (pack != null) {
                // Send receipt...
                Transaction transaction = new Transaction();
                transaction.transId = matchedItem.getOrderId();
                transaction.diamonds = pack.quantity;
                transaction.type4 = 2;
                transaction.value = pack.price;
                ServerApi2.sendPurchaseReceipt(requireActivity(), transaction, null, matchedItem, new ServerApi2.ValueCallback2<Boolean>() {
                    @Override
                    public void onResult(Boolean result, String error) {
                        if (error != null) {
                            ToastHelper.showErrorToast(activity, error);
                        } else {
                            Log.d(TAG, "finishRequest: success");
                            ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_succeed));
                        }
                        // The refresh event and dialog dismissal happen whether or not the server
                        // reported an error.
                        postRefreshEvent();
                        dismissProgress();
                    }
                });
            }
        } else {
            dismissProgress();
            ToastHelper.showErrorToast(requireActivity(), getString(R.string.server_error_common));
        }
    }

    private void queryProductDetails() {
        List<String> skuList = new ArrayList<>();
        for (Product t : products) {
            skuList.add(t.title);
        }
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (Product product : products) {
            QueryProductDetailsParams.Product.Builder prod = QueryProductDetailsParams.Product.newBuilder();
            prod.setProductId(product.title);
            // Every listed product is queried as a one-time ("inapp") product, not a subscription.
            prod.setProductType("inapp");
            QueryProductDetailsParams.Product productItem = null;
            try {
                productItem = prod.build();
            } catch (Throwable e){
                e.printStackTrace();
            }
            list.add(productItem);
        }
        billingManager.queryDetails(list, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                dismissProgress();
                // In the billing library, response code 0 is BillingResponseCode.OK.
                if (billingResult.getResponseCode() != 0) {
                    ToastHelper.showErrorToast(requireActivity(), getString(R.string.connot_connect_to_playstore));
                } else {
                    if (list != null && list.size() > 0) {
                        for (ProductDetails skuItem : list) {
                            String sku = skuItem.getProductId();
                            for (Product p : products) {
                                if (p.title.equals(sku)) {
                                    p.label = skuItem.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    // Price in micros, millionths of the currency unit, so a 1.99
                                    // price is stored as 1990000.
                                    p.createdAt = skuItem.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                                    break;
                                }
                            }
                        }
                        // Re-sets the same list so the adapter redraws the rows with their new
                        // price labels.
                        adapter.setItems(products);
                    }
                }
            }
        });
    }

    private void postRefreshEvent() {
        // Posted on the default EventBus; subscribers that handle ValueHolder check number 9.
        EventBus.getDefault().post(new ValueHolder(9, null));
    }

    protected void dismissProgress() {
        // Any exception from the dialog is swallowed, so a late call after the window is gone has
        // no effect.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
        }
    }

    protected void showProgress() {
        try {
            if (progressDialog != null && !progressDialog.isShowing()) {
                // showNewLoading returns the dialog now showing, which replaces the field for
                // later dismissProgress calls.
                progressDialog = progressDialog.showNewLoading(false);
            }
        } catch (Throwable e) {
        }
    }
}
