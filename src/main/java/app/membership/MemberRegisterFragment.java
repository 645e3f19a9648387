/*
 * Renders the page for one membership tier: a scaled avatar-frame preview, a three-column grid of
 * the tier's properties and a price or status panel. It also runs the register, switch and
 * unsubscribe flows. Either register control goes through onRegisterClick, which may first ask to
 * switch packs, then to confirmRegister. That step confirms either a purchase ending in
 * registerMember or a cancellation ending in unsubscribe, and each posts to ServerApi2. setupViews
 * draws everything from rootView, tierId and plan. refreshStatus later redraws just the avatar and
 * status panel after a server success, after EventBus value 72, or when the page becomes visible.
 */
package app.membership;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;

import app.util.ThemeHelper;
import app.util.ViewUtils;

import audio.DisplayUtils;

import app.avatar2.AvatarBinder;
import app.callbacks.StatusCallback;
import app.event.ValueHolder;
import app.model2.ApiError;
import app.model2.ApiPaths;
import app.model2.Effect;
import app.model2.EffectManager;
import app.model2.FeedCache;
import app.model2.HvProperty;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import app.model2.VipLevel;
import v9.AppConfig;
import app.util2.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MemberRegisterFragment extends BaseFragment {
    /**
     * Tier identifier for this page. It must be set before onCreateView, since setupViews uses it
     * to load the plan, filter the grid items and pick colours.
     */
    public int tierId;

    View actionBarView;
    View rootView;
    /**
     * Plan details for tierId. setupViews loads it, and refreshStatus and onRegisterClick read it
     * afterwards, so those need the view to have been created first.
     */
    VipLevel plan;

    /**
     * Indexed by UserProfile.getMemberLevelCode(tierId). Slot 0 holds 0 as a placeholder, so
     * lookups expect a code from 1 to 4. The same indexing applies to cellTextColors and to the
     * three arrays built in setupViews.
     */
    int[] cellBackgrounds = new int[]{0, R.drawable.bg_hv_bottom_cell_silver, R.drawable.bg_hv_bottom_cell_gold, R.drawable.bg_hv_bottom_cell_platinum, R.drawable.bg_hv_bottom_cell_diamond};

    int[] cellTextColors = new int[]{0, R.color.color_silver_text, R.color.color_golden_text, R.color.color_platinum_text, R.color.color_diamond_text};

    /**
     * Checks the balance locally before calling the server, so a short balance shows the top-up
     * dialog without sending a request. For example, a balance of 500 diamonds against a plan
     * costing 600 stops here.
     */
    void registerMember(final VipLevel plan) {
        int needDiamonds = plan.minDiamonds;

        int minDpToPay = plan.minDiamonds;
        if (AppConfig.getCurrentProfile().user.diamonds < minDpToPay) {
            showNotEnoughDiamondDialog();
            return;
        }
        showLoading();

        // The loading indicator shown above is dismissed first in both callbacks, whatever the
        // outcome.
        ServerApi2.submitSubscription(getActivity(), true, plan.level, (int)Math.ceil(needDiamonds), new ServerApi2.ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                dismissLoading();

                // With stateActive, a null result or an ApiError with errorCode 1 counts as
                // success. errorCode 3 shows the top-up dialog, and any other code shows nothing.
                // A status other than stateActive or stateLimit carries its message as a String in
                // result.
                if (statusCode == ApiPaths.stateActive) {
                    ApiError apiError = (result == null || !(result instanceof ApiError)) ? null : (ApiError) result;
                    if (result == null || apiError.errorCode == 1) {
                        // Clearing the feed cache before reloading forces a fresh load. The
                        // listener ignores both outcomes, so the reload does not hold up the
                        // success path below.
                        FeedCache.getInstance().clearCache();
                        FeedCache.getInstance().loadFeed(MemberRegisterFragment.this.activity, null, true, new FeedCache.FeedListener() {
                            @Override
                            public void onLoaded() {

                            }

                            @Override
                            public void onFailed() {

                            }
                        });

                        // onRegistered already calls refreshStatus, so the status panel and avatar
                        // are redrawn twice on this path.
                        onRegistered();

                        refreshStatus();

                    } else if (apiError.errorCode == 3) {
                        showNotEnoughDiamondDialog();
                    }

                } else if (statusCode == ApiPaths.stateLimit) {
                    // not enough diamonds in the account
                    showNotEnoughDiamondDialog();

                } else {
                    showErrorMessage((String) result);

                }
            }

            @Override
            public void onError(int code, String message) {
                dismissLoading();
                showErrorMessage(message);
            }
        });
    }

    /**
     * Picks the avatar effect for this tier: the first effect of type 0, inside a property of type
     * 8, whose gender is non-zero and equals the user's gender. With no match it falls back to the
     * effect for the user's experience level. Callers handle a null result by drawing the default
     * frame.
     */
    Effect findMembership() {
        List<HvProperty> list = AppConfig.getCurrentProfile().filterItemsByType(tierId);

        for (HvProperty property : list) {
            if (property.getPropertyType() == 8) {
                List<Effect> items = property.getItems();

                for (Effect e : items) {
                    if (e.type == 0
                            && e.getGender() == AppConfig.getCurrentProfile().user.getGender()
                            && e.getGender() != 0) {
                        return e;
                    }
                }
            }
        }

        return EffectManager.getInstance().findEffect(AppConfig.getCurrentProfile().user.getExpLevel());
    }

    void bindCell(View cell, HvProperty property) {
        // The tag carries the property, so the shared click listener in populateGrid can tell
        // which cell was tapped.
        cell.setTag(property);

        ImageView imgIcon = (ImageView) cell.findViewById(R.id.cell_icon);
        // Enabled properties use the on image and a black title; disabled ones use the off image
        // and a partly transparent grey title. If the asset can't be loaded, the icon keeps
        // whatever the layout set.
        String icon = property.isEnabled() ? property.getImageOn() : property.getImageOff();
        Drawable drawable = ViewUtils.loadAssetImage(getContext(), icon);
        if (drawable != null) {
            imgIcon.setImageDrawable(drawable);
        }

        TextView tvTitle = (TextView) cell.findViewById(R.id.cell_title);
        tvTitle.setText(property.getTitle());
        tvTitle.setTextColor(property.isEnabled() ? Color.BLACK : (int) 0xA0808080);

        cell.findViewById(R.id.imgHilightFrame).setVisibility(property.isHighlight() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds rows of three cells in order, and the row count is the item count divided by 3,
     * rounded up. With 7 items: 7/3 = 2 with remainder 1, so 3 rows. Counts 7 and 8 fall past the
     * list, so those two cells of the last row are made invisible and still take up their space.
     */
    void populateGrid() {
        List<HvProperty> allPros = AppConfig.getCurrentProfile().groups;
        List<HvProperty> items = AppConfig.getCurrentProfile().filterItemsByType(tierId);

        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.list);

        int numRows = (int) (items.size() / 3);
        if (items.size() % 3 > 0) {
            numRows++;
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HvProperty property = (HvProperty) v.getTag();
                onCellClick(property);

            }
        };

        int count = 0;
        for (int row = 0; row < numRows; row++) {
            // The row is inflated with a null parent, so it gets explicit full-width layout params
            // before it is added to the list.
            View rowView = LayoutInflater.from(getContext()).inflate(R.layout.hv_dacquyen_row, null);
            rowView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            list.addView(rowView);

            int[] cellIds = new int[]{R.id.cell_0, R.id.cell_1, R.id.cell_2};
            for (int i = 0; i < 3; i++) {
                View cell = rowView.findViewById(cellIds[i]);

                if (count < items.size()) {
                    HvProperty properry = items.get(count);

                    bindCell(cell, properry);
                    cell.setOnClickListener(clickListener);
                } else {
                    cell.setVisibility(View.INVISIBLE);
                }
                count++;
            }
        }
    }

    /**
     * Registers for EventBus only if not yet registered, so a recreated view does not register
     * twice; onDestroy undoes it.
     */
    void setupViews() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        plan = AppConfig.getVipLevelInfo(tierId);

        float screenWidth = DisplayUtils.getScreenWidth();
        // The avatar frame is a square 0.34285715 of the screen width, centred by a left margin of
        // half the leftover width. On a 1080 px screen it is 370.29 wide, cast to 370, with a
        // margin of (1080 − 370.29) / 2 = 354.86, cast to 354.
        float frameW = 0.34285715f * screenWidth;

        final ViewGroup avatarFrame = (ViewGroup) rootView.findViewById(R.id.avatar_frame);
        FrameLayout.LayoutParams frmLayout = new FrameLayout.LayoutParams((int) frameW, (int) frameW);
        frmLayout.setMargins((int) ((screenWidth - frameW) / 2f), 0, 0, 0);
        avatarFrame.setLayoutParams(frmLayout);

        FrameLayout.LayoutParams imgFormsLayoutParam = new FrameLayout.LayoutParams((int) frameW, (int) frameW);
        RelativeLayout imgForms = (RelativeLayout) avatarFrame.findViewById(R.id.avatar_frame2);
        imgForms.setLayoutParams(imgFormsLayoutParam);

        // The binding runs on a later message of this thread's looper, 10 ms on, after
        // onCreateView has returned the root view. A null context or frame is only logged; the
        // binding still goes ahead.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) {
                    AppHelper.logError("ERROR: getContext is NULL");
                }
                if (avatarFrame == null) {
                    AppHelper.logError("ERROR: miniAvatar is NULL");
                }

                Effect effect1 = findMembership();

                if (effect1 != null) {
                    AvatarBinder.Companion.bindAvatarFrame(rootView.getContext(), AppConfig.getCurrentProfile().user, effect1, false, avatarFrame);

                } else {
                    AvatarBinder.Companion.setupAvatarFrame(rootView.getContext(), AppConfig.getCurrentProfile().user, avatarFrame);

                }
            }
        }, 10);

        int[] imgRegVipBtns = new int[]{0, R.drawable.button_dacquyenhv_silver, R.drawable.button_dacquyenhv_gold, R.drawable.button_dacquyenhv_platinum, R.drawable.button_dacquyenhv_diamond};

        int[] hvBackgrounds = new int[]{0, R.drawable.hv_reg_silver_bg2x, R.drawable.hv_reg_golden_bg2x, R.drawable.hv_reg_platinum_bg2x, R.drawable.hv_reg_diamond_bg2x};

        int[] hvTitles = new int[]{0, R.string.hv_dacquyen_silver, R.string.hv_dacquyen_gold, R.string.hv_dacquyen_platinum, R.string.hv_dacquyen_diamond};

        // Only tiers from 2000 to 4000 inclusive get the tier-specific button image, background
        // and benefit title; other tiers keep the layout's defaults.
        if (tierId >= 2000 && tierId <= 4000) {
            int memberLevelCode = UserProfile.getMemberLevelCode(tierId);
            ImageView btnRegister = (ImageView) rootView.findViewById(R.id.button_dacquyenhoivien);
            btnRegister.setImageResource(imgRegVipBtns[memberLevelCode]);

            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRegisterClick();
                }
            });

            ImageView imgHVCellBg = (ImageView) rootView.findViewById(R.id.imgHVCellBg);

            // A zero background entry hides the image view instead of setting resource 0.
            if (hvBackgrounds[UserProfile.getMemberLevelCode(tierId)] != 0) {
                imgHVCellBg.setImageResource(hvBackgrounds[memberLevelCode]);
            } else {
                imgHVCellBg.setVisibility(View.GONE);
            }


            TextView tvHvBenefitTitle = (TextView) rootView.findViewById(R.id.hvBenefitTitle);
            tvHvBenefitTitle.setText(hvTitles[memberLevelCode]);
        }

        populateGrid();

        TextView tvFeeCost = (TextView) rootView.findViewById(R.id.hv_fee_cost);
        tvFeeCost.setText(AppHelper.formatThousands(plan.minDiamonds));

        TextView tvFeePeriod = (TextView) rootView.findViewById(R.id.hv_fee_period);
        tvFeePeriod.setText("/ " + getString(R.string.hv_fee_period));

        // Both the register and unregister controls call onRegisterClick. confirmRegister then
        // decides from the current subscription whether the tap means subscribing or cancelling.
        rootView.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClick();
            }
        });

        rootView.findViewById(R.id.unregister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClick();
            }
        });

        int memberLevelCode = UserProfile.getMemberLevelCode(tierId);

        // The member panel shows only when the user is subscribed to exactly this tier and the
        // subscription is active. Its button then reads unregister or register depending on
        // isHvActive.
        if (AppConfig.getCurrentProfile().user.getSubscriptedType() == tierId && AppConfig.getCurrentProfile().user.isSubscriptionActive()) {

            View frmHVNoti = rootView.findViewById(R.id.frmHVNoti);
            TextView tvUnregister = (TextView) frmHVNoti.findViewById(R.id.unregister);

            if (AppConfig.getCurrentProfile().user.isHvActive()) {
                tvUnregister.setText(getString(R.string.hv_unregister_button));

            } else {
                tvUnregister.setText(getString(R.string.hv_register_button));
            }

            tvUnregister.setTextColor(ContextCompat.getColor(getContext(), cellTextColors[memberLevelCode]));

            int daysLeft = AppConfig.getCurrentProfile().user.getRemainingSubscriptionDays();
            // Negative remaining days are shown as 0, and values of 0 or 1 use the singular-form
            // string. For example, −3 becomes 0 and picks hv_member_on_progress1, while 5 picks
            // hv_member_on_progress.
            if (daysLeft < 0) {
                daysLeft = 0;
            }

            if (daysLeft >= 0) {
                String text = String.format((daysLeft <= 1) ? getString(R.string.hv_member_on_progress1) : getString(R.string.hv_member_on_progress), daysLeft);

                TextView tvHvOnProgress = (TextView) rootView.findViewById(R.id.hv_member_onprogress);
                tvHvOnProgress.setText(text);

                String member = String.format(getString(R.string.hv_member_title), AppConfig.getVipLevelName(tierId));
                TextView tvHvMemberOnProgress = (TextView) rootView.findViewById(R.id.hv_member_title);
                tvHvMemberOnProgress.setText(member);
            }

            rootView.findViewById(R.id.frmHVNoti).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.frmNoneHVNoti).setVisibility(View.GONE);

            frmHVNoti.setBackgroundResource(cellBackgrounds[memberLevelCode]);

        } else {
            rootView.findViewById(R.id.frmHVNoti).setVisibility(View.GONE);
            rootView.findViewById(R.id.frmNoneHVNoti).setVisibility(View.VISIBLE);

            final View priceFrame = rootView.findViewById(R.id.frmNoneHVNoti).findViewById(R.id.price_frame);
            View saleFrame = rootView.findViewById(R.id.frmNoneHVNoti).findViewById(R.id.sale_frame);

            // Update sale price
            if (plan.bonusRate > 0) {
                // With a bonus, the sale frame replaces the plain price. plan.sortOrder fills the
                // struck-through figure, followed by inline image markup, and plan.minDiamonds
                // fills the new figure.
                saleFrame.setVisibility(View.VISIBLE);
                priceFrame.setVisibility(View.GONE);

                String price2 = String.format("%d [img src=diamond_tiny/]/ %s", plan.sortOrder, getString(R.string.month));

                TextView tvOriginPice = (TextView) saleFrame.findViewById(R.id.tvOriginPrice);
                tvOriginPice.setText(price2);
                tvOriginPice.setPaintFlags(tvOriginPice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                TextView tvNewPice = (TextView) saleFrame.findViewById(R.id.tvNewPrice);
                tvNewPice.setText("" + plan.minDiamonds);

                TextView tvNewPeriod = (TextView) saleFrame.findViewById(R.id.new_period);
                tvNewPeriod.setText("/ " + getString(R.string.month));
            } else {
                saleFrame.setVisibility(View.GONE);
                priceFrame.setVisibility(View.VISIBLE);
            }

            View noneFrame = rootView.findViewById(R.id.frmNoneHVNoti);
            // The non-member panel takes the theme's action bar colour, while its register text
            // still uses the tier colour.
            noneFrame.setBackgroundColor(ThemeHelper.getActionBarColor(getContext()));
            TextView tvRegister = (TextView) noneFrame.findViewById(R.id.register);
            tvRegister.setTextColor(ContextCompat.getColor(getContext(), cellTextColors[memberLevelCode]));
        }

        rootView.findViewById(R.id.chat_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.openSupportChat(getActivity());
            }
        });


        // The cast requires the host activity to be ActivityDangkyHoivien; any other host throws
        // ClassCastException on tap.
        rootView.findViewById(R.id.call_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityDangkyHoivien) getActivity()).requestCallPermission();
            }
        });
    }

    /**
     * Opens the detail page with the tapped property plus the full filtered list for this tier.
     */
    void onCellClick(HvProperty property) {
        Fragment fragment = PropertyDetailFragment.newInstance(property, AppConfig.getCurrentProfile().filterItemsByType(tierId));
        showFragment((BaseFragment) fragment, true);
    }

    /**
     * A user with an active membership of another tier must first accept the switch dialog. Only
     * status code 1 goes on to confirmRegister; any other code leaves things as they are.
     */
    void onRegisterClick() {
        if (AppConfig.getCurrentProfile().user.isHvActive() && AppConfig.getCurrentProfile().user.getSubscriptedType() != tierId) {
            SwitchPackDialog.show4(getContext(), AppConfig.getCurrentProfile().user.getSubscriptedType(), plan.level, new StatusCallback() {
                @Override
                public void onStatus(int code, String text) {
                    if (code == 1) {
                        confirmRegister();
                    }
                }
            });

        } else {
            confirmRegister();
        }
    }

    /**
     * Like the call-now button, this casts the host to ActivityDangkyHoivien. It reports the
     * subscribed type as now stored in the profile.
     */
    void onRegistered() {
        refreshStatus();

        ActivityDangkyHoivien activity = (ActivityDangkyHoivien) getActivity();
        activity.showRegisterSuccess(AppConfig.getCurrentProfile().user.getSubscriptedType());
    }

    /**
     * The positive button opens the diamond purchase screen; the negative button has no listener
     * and only closes the dialog.
     */
    void showNotEnoughDiamondDialog() {
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity activity = (BaseActivity) getActivity();
                openPurchaseDiamond();
            }
        };
        new androidx.appcompat.app.AlertDialog.Builder(getContext()).setTitle(R.string.dlg_not_enough_diamond_title).setMessage(R.string.dlg_not_enough_diamond_msg).setPositiveButton(R.string.earn_diamond, okClickListener).setNegativeButton(R.string.cancel, null).
                create().show();
    }

    void confirmRegister() {
        // Loads the plan again from AppConfig instead of using the field, and this local copy is
        // what the dialogs pass on.
        final VipLevel plan = AppConfig.getVipLevelInfo(tierId);

        UserProfile profile = AppConfig.getCurrentProfile().user;

        // subscribedLevel is non-null only when some tier is subscribed and membership is active.
        // The branch below therefore needs an active subscription to this very tier.
        VipLevel subscribedLevel = (profile.getSubscriptedType() > 0 && profile.isHvActive()) ? AppConfig.getVipLevelInfo(AppConfig.getCurrentProfile().user.getSubscriptedType()) : null;

        // already subscribed to this tier: offer to unsubscribe
        if (profile.getSubscriptedType() == tierId && subscribedLevel != null && profile.isHvActive()) {
            confirmUnsubscribe(plan);

        } else {
            // The warning states the cost in diamonds and the level name. Only the OK button goes
            // on, to registerMember, which then checks the balance itself.
            String message = String.format(getString(R.string.hv_register_cost_warning), plan.minDiamonds, plan.getLevelName(getContext()));
            new android.app.AlertDialog.Builder(getContext()).setTitle(getString(R.string.warning)).setMessage(message).
                    setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            registerMember(plan);
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }


    /**
     * The message shows the currently subscribed tier's name and the remaining days exactly as
     * returned, without clamping. OK cancels through unsubscribe with the plan passed in.
     */
    void confirmUnsubscribe(final VipLevel plan) {
        int daysLeft = AppConfig.getCurrentProfile().user.getRemainingSubscriptionDays();

        String message = String.format(getString(R.string.hv_unsubscribe_warning), AppConfig.getVipLevelName(AppConfig.getCurrentProfile().user.getSubscriptedType()), daysLeft);
        new android.app.AlertDialog.Builder(getContext()).setTitle(getString(R.string.warning)).setMessage(message).
                setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unsubscribe(plan);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Returns while rootView is null, which is the case before onCreateView. Once rootView is set,
     * setupViews has also loaded plan, which the non-member branch reads.
     */
    void refreshStatus() {
        if (rootView == null) {
            return;
        }
        final ViewGroup avatarFrame = (ViewGroup) rootView.findViewById(R.id.avatar_frame);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Effect membership = findMembership();
                if (membership != null) {
                    AvatarBinder.Companion.bindAvatarFrame(rootView.getContext(), AppConfig.getCurrentProfile().user, membership, false, avatarFrame);
                } else {
                    AvatarBinder.Companion.setupAvatarFrame(rootView.getContext(), AppConfig.getCurrentProfile().user, avatarFrame);
                }

            }
        }, 10);

        int memberLevelCode = UserProfile.getMemberLevelCode(tierId);

        // Unlike setupViews, the member panel here depends on isHvActive and always labels the
        // button as unregister. It does not clamp days, so a negative count leaves the progress
        // and title texts as they were.
        if (AppConfig.getCurrentProfile().user.getSubscriptedType() == tierId && AppConfig.getCurrentProfile().user.isHvActive()) {

            View frmHVNoti = rootView.findViewById(R.id.frmHVNoti);
            TextView tvUnregister = (TextView) frmHVNoti.findViewById(R.id.unregister);

            tvUnregister.setText(getString(R.string.hv_unregister_button));

            tvUnregister.setTextColor(ContextCompat.getColor(getContext(), cellTextColors[memberLevelCode]));

            int daysLeft = AppConfig.getCurrentProfile().user.getRemainingSubscriptionDays();
            if (daysLeft >= 0) {
                String text = String.format((daysLeft <= 1) ? getString(R.string.hv_member_on_progress1) : getString(R.string.hv_member_on_progress), daysLeft);

                TextView tvHvOnProgress = (TextView) rootView.findViewById(R.id.hv_member_onprogress);
                tvHvOnProgress.setText(text);

                String member = String.format(getString(R.string.hv_member_title), AppConfig.getVipLevelName(tierId));

                TextView tvHvMemberOnProgress = (TextView) rootView.findViewById(R.id.hv_member_title);
                tvHvMemberOnProgress.setText(member);
            }

            rootView.findViewById(R.id.frmHVNoti).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.frmNoneHVNoti).setVisibility(View.GONE);


            frmHVNoti.setBackgroundResource(cellBackgrounds[memberLevelCode]);


        } else {
            rootView.findViewById(R.id.frmHVNoti).setVisibility(View.GONE);
            rootView.findViewById(R.id.frmNoneHVNoti).setVisibility(View.VISIBLE);

            final View priceFrame = rootView.findViewById(R.id.frmNoneHVNoti).findViewById(R.id.price_frame);
            View saleFrame = rootView.findViewById(R.id.frmNoneHVNoti).findViewById(R.id.sale_frame);

            // Update sale price
            if (plan.bonusRate > 0) {
                // This pass sets the texts only; the strike-through flag applied in setupViews
                // stays on the same view.
                saleFrame.setVisibility(View.VISIBLE);
                priceFrame.setVisibility(View.GONE);

                String price2 = String.format("%d [img src=diamond_tiny/]/ %s", plan.sortOrder, getString(R.string.month));

                TextView tvOriginPice = (TextView) saleFrame.findViewById(R.id.tvOriginPrice);
                tvOriginPice.setText(price2);

                TextView tvNewPice = (TextView) saleFrame.findViewById(R.id.tvNewPrice);
                tvNewPice.setText("" + plan.minDiamonds);

                TextView tvNewPeriod = (TextView) saleFrame.findViewById(R.id.new_period);
                tvNewPeriod.setText("/ " + getString(R.string.month));
            } else {
                saleFrame.setVisibility(View.GONE);
                priceFrame.setVisibility(View.VISIBLE);
            }
            View noneFrame = rootView.findViewById(R.id.frmNoneHVNoti);
            noneFrame.setBackgroundColor(ThemeHelper.getActionBarColor(getContext()));
            TextView tvRegister = (TextView) noneFrame.findViewById(R.id.register);
            tvRegister.setTextColor(ContextCompat.getColor(getContext(), cellTextColors[memberLevelCode]));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // rootView must be assigned before setupViews, which looks up every view through it.
        rootView = inflater.inflate(R.layout.hv_fragment_dangkyhoivien, container, false);

        setupViews();

        return rootView;
    }

    /**
     * Unregisters the subscriber added in setupViews. Any exception is swallowed so that
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Throwable e) {
        }

        super.onDestroy();
    }

    /**
     * Delivered on the main thread. Only value 72 redraws the status, and any exception from
     * refreshStatus is swallowed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ValueHolder msgEvent) {
        if (msgEvent.number == 72) {
            try {
                refreshStatus();
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        actionBarView = view.findViewById(R.id.actionbar);
    }

    /**
     * Sends the update with false plus the plan's level and cost. With stateActive, a null result
     * or errorCode 1 shows a success message naming the level and redraws the status. Any other
     * ApiError shows its errorMessage, and other statuses show result as a String.
     */
    void unsubscribe(final VipLevel plan) {
        showLoading();

        ServerApi2.updateSubscription(getActivity(), false, plan.level, plan.minDiamonds, null, new ServerApi2.ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                dismissLoading();

                if (statusCode == ApiPaths.stateActive) {
                    ApiError apiError = (result == null || !(result instanceof ApiError)) ? null : (ApiError) result;
                    if (result == null || apiError.errorCode == 1) {
                        String message = String.format(getString(R.string.hv_congrats_unsubscribe_success), plan.getLevelName(getContext()));

                        showSuccessMessage(message);

                        //Refresh Status
                        refreshStatus();

                    } else {
                        showErrorMessage(apiError.errorMessage);

                    }
                } else {
                    showErrorMessage((String) result);

                }
            }

            @Override
            public void onError(int code, String message) {
                dismissLoading();
                showErrorMessage(message);
            }
        });
    }

    /**
     * A pager in legacy mode calls this as the page becomes current. The redraw waits 400 ms and
     * swallows exceptions, and refreshStatus returns early if the view does not exist yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshStatus();
                    } catch (Throwable e) {

                    }
                }
            }, 400);
        }
    }
}
