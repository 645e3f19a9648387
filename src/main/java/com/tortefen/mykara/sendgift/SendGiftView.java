/*
 * Lets the user pick a gift from tabbed pages, a quantity from 1 to 100 and, for a record with a
 * featUser, one of two receivers, then passes that choice to a SentPresentDelegate. bind or
 * setRecord must run before anything can be sent: they store the Record or Room, build one page
 * per non-empty gift group from FeedCache in setupTabs, then fill the receiver views in
 * updateReceivers. Gift taps and page changes both go through showPresent, which remembers one
 * pick per page in selectedPresents and redraws the discount badge and description only for the
 * visible page. sendGift reads the visible page's pick and either calls the delegate or shows a
 * warning dialog, sometimes with an upgrade button.
 */
package com.tortefen.mykara.sendgift;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;

import java.util.ArrayList;

import app.json.SafeJsonObject;
import app.model2.BaseModel;
import app.model2.FeedCache;
import app.model2.Record;
import app.model2.Room;
import app.model2.ShopItem2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util2.AppHelper;

public class SendGiftView extends LinearLayout {

    /**
     * Callbacks the host supplies through setOnSentPresentDelegate; sendGift and the upgrade
     * button call it directly, so it must be set before the user can send, while the diamond
     * counter checks it for null.
     */
    public interface SentPresentDelegate {
        /**
         * Called from this view only when the diamond counter is tapped while the diamond balance
         * is exactly zero.
         */
        void onRequestDiamonds();
        /**
         * Receives the visible page's pick, the current quantity, the current receiver and the
         * entity stored by bind or setRecord.
         */
        void onSendPresent(ShopItem2 present, int quantity, UserProfile receiver, BaseModel inRecordOrRoom);
        /**
         * Called just before membership registration is opened from the upgrade dialog.
         */
        void dismiss();
    }
    private TextView diamondCountView;
    private TextView beansCountView;
    private ImageView earnDiamondView;
    private TextView saleOffView;
    TextView descriptionView;

    SentPresentDelegate delegate;
    Activity activity;
    ViewPager pager;
    GiftPagerAdapter adapter;
    /**
     * Indexed by pager position, not by position in FeedCache's gift list, because groups with no
     * items get no page; it has room for positions 0 to 15.
     */
    ShopItem2[] selectedPresents = new ShopItem2[16]; // selected present of each tab
    UserProfile receiver;
    /**
     * Set to 1 in initView and for type 6 gifts, otherwise by a tapped picker cell; it keeps its
     * value across tab changes and rebinds.
     */
    int quantity;
    /**
     * The Record or Room from bind or setRecord; it selects each group's feed in setupTabs and the
     * receiver layout in updateReceivers.
     */
    BaseModel entity;
    /**
     * Kept so the next setupTabs can detach it before adding a new one; without that, each rebind
     * would stack another listener on the same ViewPager.
     */
    private ViewPager.OnPageChangeListener pageListener;
    /**
     * Inflates and wires the layout at once; the tabs and receiver views stay empty until bind or
     * setRecord is called.
     */
    public SendGiftView(Activity ac) {
        super(ac);
        this.activity = ac;
        initView(ac);
    }

    private void setupTabs() {
        TabLayout tab = findViewById(R.id.tab_layout);
        ViewPager vp = findViewById(R.id.viewPager);
        if (pageListener != null) {
            vp.removeOnPageChangeListener(pageListener);
        }
        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Restores the pick saved for that page; if none was saved, showPresent returns at
                // once and the badge and description keep whatever the previous page drew.
                showPresent(selectedPresents[position], position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        vp.addOnPageChangeListener(pageListener);

        GiftPagerAdapter adapter = new GiftPagerAdapter(getContext(), new GiftPagerAdapter.GiftPageClickListener() {
            @Override
            public void onPageGiftClick(ShopItem2 present, int pagePosition) {
                // The adapter passes the page the gift lives on, which can differ from the visible
                // page; showPresent saves the pick either way.
                showPresent(present, pagePosition);
            }
        });
        // Each call replaces the adapter and the page listener, and forgets the earlier picks.
        this.selectedPresents = new ShopItem2[16];
        this.pager = vp;
        this.adapter  = adapter;
        // Walks the groups in FeedCache order; a group whose feed for this entity is empty gets no
        // page, so every later group moves down one position.
        ArrayList<SafeJsonObject> goodsTypes = FeedCache.getInstance().giftList;
        for(SafeJsonObject goodsType: goodsTypes){
            String tabTitle = goodsType.readString("Name");
            ArrayList<ShopItem2> presentItems = FeedCache.getInstance().getFeedFor(entity, goodsType);
            ArrayList<ShopItem2> cpPresentItems = new ArrayList<ShopItem2>();
            // The adapter gets its own list, separate from the one FeedCache returned.
            cpPresentItems.addAll(presentItems);
            if(presentItems.size() > 0) {
                adapter.addPage(cpPresentItems, tabTitle);
            }
        }

        // Counts only the pages actually added above.
        if(adapter.getCount() > 5) {
            // For example six pages scroll, while five or fewer share the width.
            tab.setTabMode(TabLayout.MODE_SCROLLABLE);
        }else{
            tab.setTabMode(TabLayout.MODE_FIXED);
        }
        tab.setTabGravity(TabLayout.GRAVITY_FILL);

        vp.setAdapter(adapter);
        // Runs after setAdapter so the tabs are built from the adapter's page titles.
        tab.setupWithViewPager(vp);
    }

    /**
     * Saves gift as the pick for page pos, which must be a valid index into selectedPresents, then
     * updates the quantity button, badge and description only when pos is the visible page, so a
     * tap on an off-screen page is remembered without redrawing.
     */
    private void showPresent(ShopItem2 gift, int pos) {
        if (gift == null) {
            return;
        }
        AppHelper.log("present sel: " + gift.getId() + " page: " + pos);
        selectedPresents[pos] = gift;

        if (pos != this.pager.getCurrentItem()) {
            return;
        }

        View changeQuantityBtn = findViewById(R.id.send_gift_change_quality_btn);
        // gift type 6 can only be sent one at a time
        if (gift.type5 == 6) {
            changeQuantityBtn.setEnabled(false);
            // The picker button is disabled, so the quantity is forced to 1 and shown; a value
            // picked for an earlier gift no longer applies.
            quantity = 1;
            TextView quantityView = findViewById(R.id.send_gift_change_quality);
            quantityView.setText("" + quantity);
        } else {
            // Re-enabled for other gifts, but the quantity keeps its last value.
            changeQuantityBtn.setEnabled(true);
        }

        // Hidden first so a badge from the previous gift does not stay when this one has no
        // discount.
        saleOffView.setVisibility(View.INVISIBLE);
        // Shown only for a real discount: for example 200 diamonds discounted to 150 gives (200 -
        // 150) * 100 / 200 = 25, rounded and put into the sale_off_gift template.
        if(gift.getDiscountedDiamonds() > 0 && gift.getDiamonds() > gift.getDiscountedDiamonds()) {
            if (gift.getDiscountedDiamonds() > 0) {
                saleOffView.setVisibility(View.VISIBLE);
                double saleOffPercent = ((gift.getDiamonds() - gift.getDiscountedDiamonds()) * 100.0F) / gift.getDiamonds();
                String templateString = getContext().getString(R.string.sale_off_gift);
                saleOffView.setText(String.format(templateString, (int) Math.round(saleOffPercent)));
            } else {
                saleOffView.setVisibility(View.INVISIBLE);
            }
        }

        // Starts hidden; each branch below decides whether to show it.
        descriptionView.setVisibility(View.INVISIBLE);
        // A negative point value takes priority over the lucky-gift text and any description, and
        // is shown in red.
        if (gift.point < 0) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setTextColor(0xFFFF0000);
            descriptionView.setText(getContext().getString(R.string.gift_desc_receiver_willbesubtracted));
        } else {
            // gift types 3 and 4 are lucky gifts
            if (gift.type5 == 3 || gift.type5 == 4) {
                descriptionView.setVisibility(View.VISIBLE);
                if (!AppHelper.isEmptyOrNull(gift.getDescription())) {
                    descriptionView.setText(gift.getDescription());
                } else {
                    descriptionView.setText(getContext().getString(R.string.gift_desc_lucky));
                }
                descriptionView.setTextColor(0xFFF5A633);
            } else {
                // Other gifts show a description only when it is non-empty; otherwise the view
                // stays hidden.
                if (!AppHelper.isEmptyOrNull(gift.getDescription())) {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(gift.getDescription());
                    descriptionView.setTextColor(0xFFF5A633);
                }
            }
        }
    }

    /**
     * Slides view in with the bottom_top animation or out with top_bottom; the view is made
     * visible when the animation starts and, when hiding, set to gone only after it ends, so it
     * stays on screen during the slide-out.
     */
    void animateView(View view, boolean show) {
        Animation a = AnimationUtils.loadAnimation(getContext(), show ? R.anim.anim_view_bottom_top : R.anim.anim_view_top_bottom );
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!show) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(a);
    }

    void initView(Context ct) {
        {
            // Inflated without a parent and then added as a child, so the findViewById calls below
            // search inside it.
            View v = LayoutInflater.from(ct).inflate(R.layout.view_send_gift, null);
            addView(v);
        }

        quantity = 1;
        View changeQuantityBtn = findViewById(R.id.send_gift_change_quality_btn);
        changeQuantityBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuantityPicker(v);
            }
        });

        View sendBtn = findViewById(R.id.send_gift_send_bt);
        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGift();
            }
        });

        diamondCountView = findViewById(R.id.send_gift_diamon_count);
        beansCountView = findViewById(R.id.send_gift_beans_count);
        earnDiamondView = findViewById(R.id.img_earn_diamond);
        saleOffView = findViewById(R.id.tv_sale_off);
        descriptionView = findViewById(R.id.tv_description);
        // set action for diamond
        View dc = findViewById(R.id.send_gift_diamon_count_frame);
        dc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for diamonds only when the balance is exactly zero and a delegate is set;
                // any other tap does nothing.
                if(AppConfig.getCurrentProfile().user.diamonds == 0 && delegate != null){
                    delegate.onRequestDiamonds();
                }
            }
        });
        // load balance;
        refreshBalance();
    }

    /**
     * Rereads both balances from the current profile on each call; the earn icon shows only when
     * the diamond balance is zero.
     */
    public void refreshBalance() {
        diamondCountView.setText(AppConfig.formatDouble(AppConfig.getCurrentProfile().user.diamonds));
        beansCountView.setText(AppConfig.formatDouble(AppConfig.getCurrentProfile().user.beans));

        if(AppConfig.getCurrentProfile().user.diamonds == 0){
            earnDiamondView.setVisibility(View.VISIBLE);
        }else{
            earnDiamondView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the visible page has no pick; an enabled gift goes straight to the
     * delegate, while a disabled one shows a warning and is not sent.
     */
    void sendGift(){
        //check if selected ok
        ShopItem2 present = getCurrentSelectedPresent();
        if(present == null) return;

        if(present.isEnable()) {
            AppHelper.log("present sending: " + present.getId());
            delegate.onSendPresent(present, quantity, receiver, entity);
        }else{
            boolean needVip = false;
            Context ct = pager.getContext();
            String message = "";
            String cancel = "";
            // When getHvType() is 0 the message is the gift's description, or the
            // gift_special_require_conds text if that is empty, with a close button; any other
            // value sets needVip and uses the gift_buy_require_hv_member text.
            if(present.getHvType() == 0) {
                message = AppHelper.isEmptyOrNull(present.getDescription()) ?
                        ct.getString(R.string.gift_special_require_conds) :
                        present.getDescription();
                cancel = ct.getString(R.string.close);
            }else{
                needVip = true;
                message = ct.getString(R.string.gift_buy_require_hv_member);
                cancel = ct.getString(R.string.cancel);
            }
            androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(ct)
                    .setTitle(R.string.warning)
                    .setMessage(message)
                    .setNegativeButton(cancel, null);
            if(needVip){
                b = b.setPositiveButton(ct.getString(R.string.upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses through the delegate, then opens registration from the
                        // activity given to the constructor.
                        delegate.dismiss();
                        ActivityDangkyHoivien.openRegistration(activity);
                    }
                });
            }
            b.show();
        }
    }

    /**
     * Returns null when nothing on the visible page has been tapped since the last setupTabs.
     */
    ShopItem2 getCurrentSelectedPresent(){
        final int currentTabPosition = pager.getCurrentItem();
        return selectedPresents[currentTabPosition];
    }

    /**
     * The account is set before loadAvatar so the image loaded belongs to this user.
     */
    void loadAvatar(UserProfile user, AvatarImage view){
        view.setMsAccount(user); view.loadAvatar();
    }

    /**
     * Order matters: entity must be stored before setupTabs because each group's feed depends on
     * it, and receiver before updateReceivers, which shows it for a Room and replaces it for a
     * Record.
     */
    public void bind(UserProfile receiver, BaseModel inRecordOrRoom){
        this.entity = inRecordOrRoom;
        this.receiver = receiver;
        setupTabs();
        updateReceivers();
    }

    /**
     * A Record picks its own receiver. A Room keeps the one from bind. Any other entity
     * leaves the receiver views and receiver as they are.
     */
    void updateReceivers() {
        if (entity instanceof Record) {
            Record record = (Record) entity;
            if (record.featUser != null) {
                // Two receivers: the first button shows featUser and starts selected, the second
                // shows the recorder; a tap swaps the highlight and sets receiver.
                findViewById(R.id.send_gift_receiver1user).setVisibility(View.INVISIBLE);
                findViewById(R.id.send_gift_receiver2user).setVisibility(View.VISIBLE);
                findViewById(R.id.send_gift_to_user1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View btn1 = findViewById(R.id.send_gift_receiver2user).findViewById(R.id.send_gift_to_user1);
                        View btn2 = findViewById(R.id.send_gift_receiver2user).findViewById(R.id.send_gift_to_user2);
                        btn2.findViewById(R.id.send_gift_user_selected_bg).setVisibility(View.INVISIBLE);
                        btn2.findViewById(R.id.send_gift_user_unselected_bg).setVisibility(View.VISIBLE);
                        btn1.findViewById(R.id.send_gift_user_selected_bg).setVisibility(View.VISIBLE);
                        btn1.findViewById(R.id.send_gift_user_unselected_bg).setVisibility(View.INVISIBLE);
                        // Read from entity at tap time, so it follows whichever record is bound at
                        // that moment.
                        receiver = ((Record)entity).featUser;
                    }
                });
                findViewById(R.id.send_gift_to_user2).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View btn1 = findViewById(R.id.send_gift_receiver2user).findViewById(R.id.send_gift_to_user1);
                        View btn2 = findViewById(R.id.send_gift_receiver2user).findViewById(R.id.send_gift_to_user2);
                        btn2.findViewById(R.id.send_gift_user_selected_bg).setVisibility(View.VISIBLE);
                        btn2.findViewById(R.id.send_gift_user_unselected_bg).setVisibility(View.INVISIBLE);
                        btn1.findViewById(R.id.send_gift_user_selected_bg).setVisibility(View.INVISIBLE);
                        btn1.findViewById(R.id.send_gift_user_unselected_bg).setVisibility(View.VISIBLE);
                        receiver = ((Record)entity).recorder;
                    }
                });
                View btn1 = findViewById(R.id.send_gift_receiver2user).findViewById(R.id.send_gift_to_user1);
                View btn2 = findViewById(R.id.send_gift_receiver2user).findViewById(R.id.send_gift_to_user2);
                btn1.findViewById(R.id.send_gift_user_selected_bg).setVisibility(View.VISIBLE);
                btn1.findViewById(R.id.send_gift_user_unselected_bg).setVisibility(View.INVISIBLE);
                btn2.findViewById(R.id.send_gift_user_selected_bg).setVisibility(View.INVISIBLE);
                btn2.findViewById(R.id.send_gift_user_unselected_bg).setVisibility(View.VISIBLE);
                UserProfile currentRecorder = record.featUser;
                UserProfile singer = record.recorder;
                AvatarImage btn1Avatar = btn1.findViewById(R.id.send_gift_avatar);
                AvatarImage btn2Avatar = btn2.findViewById(R.id.send_gift_avatar);
                loadAvatar(currentRecorder, btn1Avatar);
                loadAvatar(singer, btn2Avatar);
                // The default receiver matches the preselected first button.
                receiver = currentRecorder;
                TextView btn1TitleLabel = btn1.findViewById(R.id.send_gift_username);
                TextView btn2TitleLabel = btn2.findViewById(R.id.send_gift_username);
                btn1TitleLabel.setText(currentRecorder.username);
                btn2TitleLabel.setText(singer.username);
            } else {
                // Without featUser there is a single receiver, the recorder.
                UserProfile singer = record.recorder;
                receiver = singer;
                findViewById(R.id.send_gift_receiver1user).setVisibility(View.VISIBLE);
                findViewById(R.id.send_gift_receiver2user).setVisibility(View.INVISIBLE);
                View btn = findViewById(R.id.send_gift_to_user);
                btn.findViewById(R.id.send_gift_user_selected_bg).setVisibility(View.VISIBLE);
                btn.findViewById(R.id.send_gift_user_unselected_bg).setVisibility(View.INVISIBLE);
                AvatarImage btnAvatar = btn.findViewById(R.id.send_gift_avatar);
                loadAvatar(record.recorder, btnAvatar);
                TextView btn1TitleLabel = btn.findViewById(R.id.send_gift_username);
                btn1TitleLabel.setText(record.recorder.username);
            }
        } else if (entity instanceof Room) {
            findViewById(R.id.send_gift_receiver1user).setVisibility(View.VISIBLE);
            findViewById(R.id.send_gift_receiver2user).setVisibility(View.INVISIBLE);
            View btn = findViewById(R.id.send_gift_to_user);
            btn.findViewById(R.id.send_gift_user_selected_bg).setVisibility(View.VISIBLE);
            btn.findViewById(R.id.send_gift_user_unselected_bg).setVisibility(View.INVISIBLE);
            AvatarImage btnAvatar = btn.findViewById(R.id.send_gift_avatar);
            // Shows the receiver passed to bind, unchanged.
            loadAvatar(this.receiver, btnAvatar);
            TextView btn1TitleLabel = btn.findViewById(R.id.send_gift_username);
            btn1TitleLabel.setText(this.receiver.username);
        }
    }

    /**
     * Rebuilds the table with cells 1 to 100 on each call, shows the background view and slides
     * the picker in; tapping the background hides both without changing the quantity.
     */
    void showQuantityPicker(View v) {
        final View pickerView = findViewById(R.id.gift_quantity_view);
        ViewGroup table = (LinearLayout) findViewById(R.id.gift_quantity_view).findViewById(R.id.gift_quantity_table);
        // Cleared first so repeated opens do not append another 100 cells.
        table.removeAllViews();

        findViewById(R.id.gift_quantity_background).setVisibility(View.VISIBLE);
        findViewById(R.id.gift_quantity_background).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View vv) {
                findViewById(R.id.gift_quantity_view).setVisibility(View.GONE);
                vv.setVisibility(View.GONE);
            }
        });

        OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    TextView tv = (TextView) v;
                    // Parses the tapped cell's text, so cell 12 sets quantity to 12; a parse
                    // failure is caught and leaves the quantity and the picker as they were.
                    quantity = Integer.parseInt(tv.getText().toString());
                    TextView changeQuantity = findViewById(R.id.send_gift_change_quality);
                    changeQuantity.setText(""+quantity);

                    // Hidden directly, without the slide-out animation.
                    findViewById(R.id.gift_quantity_view).setVisibility(View.GONE);
                    findViewById(R.id.gift_quantity_background).setVisibility(View.GONE);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };


        for (int i = 1; i <= 100; i++) {
            String number = String.format("%d", i);
            View cell = LayoutInflater.from(getContext()).inflate(R.layout.view_send_gift_quantity_cell, null);
            TextView numberTv = cell.findViewById(R.id.gift_quantity_cell);
            numberTv.setText(number);
            numberTv.setOnClickListener(clickListener);
            table.addView(cell);
        }

        animateView(pickerView, true);
    }

    public void setOnSentPresentDelegate(SentPresentDelegate del) {
        this.delegate = del;
    }

    /**
     * Like bind but keeps the current receiver; updateReceivers then replaces it from the record.
     */
    public void setRecord(Record rec) {
        this.entity = rec;
        setupTabs();
        updateReceivers();
    }
}
