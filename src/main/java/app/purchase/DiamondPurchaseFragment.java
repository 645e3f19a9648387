/*
 * Hosts the diamond purchase screen: a header with the current diamond balance and a ViewPager of
 * payment tabs. When AppConfig.isReady is true it shows banking, card and in-app tabs; otherwise
 * it shows only in-app purchase and hides the tab strip. The fragment subscribes to EventBus from
 * onCreate to onDestroy, and re-reads the balance when a ValueHolder with number 9 arrives. A
 * history button appears only while the card tab is selected and opens CardHistoryFragment.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.mykara.R;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.more.HelpInteractionActivity;

import app.callbacks.StatusCallback;
import app.event.ValueHolder;
import app.model2.UserProfile;
import v9.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DiamondPurchaseFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private TextView diamondNumber;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private PurchasePagerAdapter pagerAdapter;
    private UserProfile account;

    ImageView doneImage;
    /**
     * currentPage starts at 0 and cardHistoryPage at -1, so no page counts as the card page until
     * the three-tab layout sets it to 1.
     */
    int currentPage, cardHistoryPage = -1;

    private void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();

        // The window token comes from the focused view, so the keyboard is hidden only when
        // something has focus.
        if (view != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void initViews(View rootView) {
        diamondNumber = (TextView) rootView.findViewById(R.id.tv_diamond_number);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (Activity) context;
        // The account is read once at attach; the balance text is read fresh from AppConfig each
        // time it is shown.
        account = AppConfig.getCurrentProfile().user;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.imgBack:
                // The back arrow finishes the whole activity, not just this fragment.
                activity.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard skips registering again, since EventBus throws when an already registered
        // subscriber is registered again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_diamond_purchase, null);

        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so no events arrive after
        // destruction.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(ValueHolder value) {
        // Only number 9, posted after a successful card redemption, triggers a refresh; the new
        // balance comes from the current profile, not from the event.
        if (value.number == 9) {
            double diAmonds = AppConfig.getCurrentProfile().user.diamonds;
            diamondNumber.setText(AppConfig.formatDouble(diAmonds));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeaderTitle(getResources()
                .getString(R.string.purchase_diamond)
                .toUpperCase());
        imgBack.setOnClickListener(this);

        diamondNumber.setText(AppConfig.formatDouble(AppConfig.getCurrentProfile().user.diamonds));

        // The pager uses the activity's fragment manager, not this fragment's child manager.
        pagerAdapter = new PurchasePagerAdapter(getActivity()
                .getSupportFragmentManager(), activity);

        List<Fragment> fragments = new ArrayList<>();
        ArrayList<String> tittle = new ArrayList<>();

        doneImage = (ImageView)rootView.findViewById(R.id.imgDone);
        doneImage.setVisibility(View.GONE);
        doneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCardHistory();
            }
        });

        // The flag decides between the three-tab layout and the single in-app tab.
        if ( AppConfig.isReady ) {
            final BankingTransFragment bankingTransFragment = new BankingTransFragment();
            // Continue on the banking tab opens the help topic instead of starting a purchase
            // here.
            bankingTransFragment.callback = new StatusCallback() {
                @Override
                public void onStatus(int status, String info) {
                    showHelp();
                }
            };
            final CardPurchaseFragment cardPurchaseFragment = new CardPurchaseFragment();
            final PurchaseInAppFragment purchaseingappFragment = new PurchaseInAppFragment();
            tittle.add(getString(R.string.banking_trans));
            tittle.add(getString(R.string.card));
            tittle.add(getString(R.string.inapp_purchase));
            fragments.add(bankingTransFragment);
            fragments.add(cardPurchaseFragment);

            // Index 1 matches the card fragment's place in the order the fragments are added.
            cardHistoryPage = 1;
            fragments.add(purchaseingappFragment);
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tittle.add(getString(R.string.inapp_purchase));
            fragments.add(new PurchaseInAppFragment());
            tabLayout.setVisibility(View.GONE);
        }

        pagerAdapter.setData(tittle, fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps all three pages alive, so text typed in the card form survives
        // switching tabs.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
				// Hiding the keyboard on every page change stops the card form's keyboard from
				// staying open over other tabs.
				hideKeyboard(activity);

                currentPage = position;
                // The history button shows on the card page only; in the single-tab layout
                // cardHistoryPage stays -1, so it never appears.
                if ( position == cardHistoryPage ) {
                    doneImage.setImageResource(R.drawable.card_history3x);
                    doneImage.setVisibility(View.VISIBLE);
                } else {
                    doneImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // When the tab strip, the TabLayout's first child, is a LinearLayout, it gets 1-pixel
        // separators between tabs with 10 pixels of divider padding.
        View root = tabLayout.getChildAt(0);
        if (root instanceof LinearLayout) {
            ((LinearLayout) root).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getResources().getColor(R.color.kTableViewFeedSeparatorColor));
            drawable.setSize(1, 1);
            ((LinearLayout) root).setDividerPadding(10);
            ((LinearLayout) root).setDividerDrawable(drawable);
        }
    }

    void showHelp() {
        HelpInteractionActivity.launchByTopic(activity, "HelpAutoLoadDiamonds");
    }

    void openCardHistory() {
        // Opening history is allowed only while the card tab is current, matching when the button
        // is visible.
        if ( currentPage == cardHistoryPage ) {
                showFragment(new CardHistoryFragment(), true);
        }
    }
}
