/*
 * Shows the user's diamond balance and half of it, and lists redeemable shop items in two tabs,
 * each a RedeemGridFragment. onCreateView binds views and reads the balance; onViewCreated fills
 * the texts, builds the pager and calls loadRewards, whose server callback splits the items into
 * cards and gifts and hands them to the two grids. The chosen item arrives as a RewardEntry over
 * EventBus while the fragment is started, and every tab change clears it. Continue leads to a
 * confirm dialog, then either a purchase call or a not-enough dialog that opens the diamond
 * purchase screen.
 */
package reward;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.model.object.RewardItem;
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity;
import com.tortefen.mykara.assets.reward.RedeemActivity;
import com.tortefen.mykara.assets.reward.history.RedeemHistoryActivity;
import com.tortefen.mykara.assets.reward.success.RedeemSuccessActivity;
import com.tortefen.mykara.fragment.BaseFragment;

import app.util.ToastHelper;
import app.util.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.model2.ServerApi2;
import app.model2.ShopItem;
import app.model2.CardPurchase;

import v9.AppConfig;

//------------------------------------------------------------------------------------------------
public class RedeemFragment extends BaseFragment implements View.OnClickListener {

    private final String tag = this.getClass().getSimpleName();

    /**
     * Item chosen in a grid, set by setRewardItem; null means nothing is chosen, which
     * onContinueClick checks before showing the confirm dialog.
     */
    private RewardItem selectedItem;
    private TabLayout tabLayout;
    private ViewPager pager;
    private RedeemPagerAdapter pagerAdapter;
    private View rootView;
    private Context context;
    /**
     * Full balance shown in diamondText; halfDiamonds is shown in exchangeText and is what the
     * confirm dialog compares an item's amount against.
     */
    private double diamonds;
    private double halfDiamonds;
    private TextView historyText;

    private RedeemGridFragment cardFragment;
    private RedeemGridFragment giftFragment;

    private List<Fragment> fragments;
    private TextView diamondText;
    private TextView exchangeText;
    private RelativeLayout continueView;

    // Submit exchange ------------------------------------------------
    private void submitExchange()
    {
        showLoading();
        // Buys quantity 1 of the selected item and sends the current profile's stored password;
        // the callback hides the loading indicator in both outcomes.
        ServerApi2.buyArtifact(requireActivity(), selectedItem.info, 1, AppConfig.getCurrentProfile().recorderData.password, new ServerApi2.ValueCallback2<CardPurchase>() {
            public void onResult(CardPurchase result, String error) {
                hideLoading();
                if (error == null) {
                    // success
                    RedeemSuccessActivity.start(activity, result);
                    activity.finish();
                } else {
                    ToastHelper.showSuccessToast(activity, error);
                }
            }
        });
    }

    // bind ----------------------------------
    private void bindViews(View rootView) {
        historyText = rootView.findViewById(R.id.tvHistory);
        diamondText = rootView.findViewById(R.id.tv_diamond_number);
        exchangeText = rootView.findViewById(R.id.tv_diamond_number_exchange);
        tabLayout = rootView.findViewById(R.id.tab_redeem);
        pager = rootView.findViewById(R.id.pager_redeem);
        continueView = rootView.findViewById(R.id.continue_view);
        // Both clickable views route to onClick, which dispatches on the view id.
        continueView.setOnClickListener(this);
        historyText.setOnClickListener(this);
    }
    // loadMSArtifact ------------------------------------------------
    private void loadRewards() {

        showLoading();
        // setupPager must have run first, because the callback writes into cardFragment and
        // giftFragment.
        ServerApi2.getArtifacts(requireActivity(), new ServerApi2.ItemListCallback<ShopItem>() {
            public void onResult(ArrayList<ShopItem> msArtifacts, String error) {

                if (error == null)
                {
                    List<RewardItem> cards = new ArrayList<>();
                    List<RewardItem> gifts = new ArrayList<>();

                    for(ShopItem info : msArtifacts)
                    {
                        Log.d(tag, "MSArtifact: ID " +  info.getId());
                        Log.d(tag, "MSArtifact: Name " + info.name);
                        Log.d(tag, "MSArtifact: Image " + info.image);
                        Log.d(tag, "MSArtifact: ImageSV " + info.imageSv );
                        Log.d(tag, "MSArtifact: Type " + info.type3);
                        Log.d(tag, "MSArtifact: Value " + info.value );
                        Log.d(tag, "MSArtifact: Diamonds " + info.diamonds);
                        Log.d(tag, "MSArtifact: IsImmediately " + info.immediately);

                        // type3 values 1 through 4 go to the card tab with category 0; anything
                        // else, e.g. 0 or 5, goes to the gift tab with category 1.
                        if (info.type3 >= 1 && info.type3 <= 4)
                        {
                            cards.add(new RewardItem(info, 0));
                        }
                        else
                        {
                            gifts.add(new RewardItem(info, 1));
                        }
                    }

                    // RedeemGridFragment.addItems uses the grid's adapter, which exists only after
                    // that grid's onViewCreated.
                    cardFragment.addItems(cards);
                    giftFragment.addItems(gifts);
                }
                else
                {
                    ToastHelper.showSuccessToast(activity, error);
                }

                // Reached on both success and error.
                hideLoading();
            }
        });
    }

    // setupPager --------------------------------------
    private void setupPager()
    {
        // The order here fixes the tab order: the card grid is page 0 and the gift grid page 1,
        // matching the titles RedeemPagerAdapter returns.
        fragments = new ArrayList<>();

        // Card Exchange
        cardFragment = new RedeemGridFragment();
        cardFragment.setCategory(0);
        fragments.add(cardFragment);

        // Gift Exchange
        giftFragment = new RedeemGridFragment();
        giftFragment.setCategory(1);
        fragments.add(giftFragment);

        // The two grids are hosted by the activity's fragment manager, not this fragment's child
        // manager.
        pagerAdapter = new RedeemPagerAdapter(getActivity().getSupportFragmentManager(), fragments, context);
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position)
            {
                // Switching tabs clears the selection in both grids and here, so an item picked on
                // one tab cannot be confirmed from the other.
                if (cardFragment != null)
                    cardFragment.refresh();
                if (giftFragment != null)
                    giftFragment.refresh();

                selectedItem = null;
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    // confirm dialog ----------------------------------------------
    private void showConfirmDialog(){
        Log.d(tag, "showDialogConfirm: ");
        final AlertDialog dialog;
        AlertDialog.Builder dialogConfirm = new AlertDialog.Builder(new ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert));
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialog_view = inflater.inflate(R.layout.dialog_redeem, null);
        TextView title = dialog_view.findViewById(R.id.tv_dialog_redeem_title);
        TextView content = dialog_view.findViewById(R.id.tv_dialog_redeem_content);
        // The title is the exchange label plus the item description; the body is the loss label
        // plus the item amount formatted by AppConfig.
        title.setText(context.getResources().getString(R.string.exchange)+" "+selectedItem.description);
        content.setText(context.getResources().getString(R.string.you_will_lose)+" "+ AppConfig.formatDouble(selectedItem.amount));

        dialogConfirm.setView(dialog_view);
        dialogConfirm.setCancelable(true);
        dialogConfirm.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInstance, int whichButton) {
                Log.d(tag, "onClick: Agree");

                // Compares with half the balance: with 250 diamonds halfDiamonds is 125, so an
                // item of amount 100 is submitted and one of 150 opens the not-enough dialog.
                if (halfDiamonds >= selectedItem.amount)
                    submitExchange();
                else
                    showNotEnoughDialog();
            }
        });
        dialogConfirm.setNegativeButton(R.string.cancel2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog = dialogConfirm.create();
        dialog.show();
    }


    private void showNotEnoughDialog(){
        final AlertDialog dialog;
        AlertDialog.Builder dialogNotEnough = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialog_view = inflater.inflate(R.layout.dialog_not_enough, null);

        dialogNotEnough.setView(dialog_view);
        dialogNotEnough.setCancelable(true);
        dialogNotEnough.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInstance, int whichButton) {
                Log.d(tag, "onClick: Agree");

                // OK opens the diamond purchase screen without closing this one.
                Intent intent = new Intent(activity, PurchaseDiamondActivity.class);
                startActivity(intent);

            }
        });
        dialogNotEnough.setNegativeButton(R.string.cancel2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog = dialogNotEnough.create();
        dialog.show();
    }

    // Show ERROR no artifact selected
    private void showNoArtifactDialog()
    {
        Log.d(tag, "showDialogNull: ");
        // A missing selection is reported with a toast, not a dialog.
        ToastHelper.showSuccessToast(activity, context.getResources().getString(R.string.error_msg_none_artifact_selected));
    }

    protected void onContinueClick()
    {
        Log.d(tag, "onContinueClick: ");
        if (selectedItem == null) {
            showNoArtifactDialog();
        }
        else {
            showConfirmDialog();
        }
    }

    /**
     * Stores the balance and precomputes half of it; onCreateView calls this before onViewCreated
     * writes both values into their text views.
     */
    public void setDiamonds(double balance) {
        diamonds = balance;
        halfDiamonds = balance / 2;
    }

    //------------------------------------------------------------------------------------------------
    // Life cycle
    //------------------------------------------------------------------------------------------------

    // onAttach ------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        loadingDialog = new LoadingDialog(activity);
        // Kept for the string lookups in the dialogs and for the pager titles.
        this.context = context;
    }

    // onClick ------------------------
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.continue_view) {
            // Continue only acts when the host is RedeemActivity; with any other host the click is
            // ignored.
            if (activity instanceof RedeemActivity)
                onContinueClick();
        } else if (id == R.id.tvHistory) {
            Intent intent = new Intent(activity, RedeemHistoryActivity.class);
            startActivity(intent);
        } else if (id == R.id.imgBack) {
            activity.finish();
        }
    }

    // Event Bus ---------------------------------
    @Override
    public void onStart() {
        super.onStart();

        // Registered only between onStart and onStop, so setRewardItem receives selections only
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    // Even Bus -----------------------
    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_redeem, null);


        bindViews(rootView);
        // The balance is read from the current profile each time the view is created.
        setDiamonds(AppConfig.getCurrentProfile().user.diamonds);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(getResources().getString(R.string.redeem).toUpperCase());
        diamondText.setText(AppConfig.formatDouble(diamonds));
        exchangeText.setText(AppConfig.formatDouble(halfDiamonds));
        imgBack.setOnClickListener(this);

        // Pager setup comes before loadRewards below, which fills the grids created here.
        setupPager();

        // When the tab layout's first child is a LinearLayout, it gets a 1×1 px divider drawable
        // between its children with 10 px padding; otherwise nothing is changed.
        View slidingTabStrip = tabLayout.getChildAt(0);
        if (slidingTabStrip instanceof LinearLayout) {
            LinearLayout viewGroup = (LinearLayout) slidingTabStrip;
            viewGroup.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getResources().getColor(R.color.kTableViewFeedSeparatorColor));
            drawable.setSize(1, 1);
            viewGroup.setDividerPadding(10);
            viewGroup.setDividerDrawable(drawable);
        }

        // Load data
        loadRewards();
    }

    //------------------------------------------------------------------------------------------------
    // Event Bus
    //------------------------------------------------------------------------------------------------

    @Subscribe
    public void setRewardItem(RewardEntry entry)
    {
        Log.d(tag, "setRewardItem: ");
        // Only the item is used; the entry's label is not read here.
        selectedItem = entry.item;
    }
}
