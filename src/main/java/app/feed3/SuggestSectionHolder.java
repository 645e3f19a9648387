/*
 * Fills a horizontal strip of suggestion cards from a list of user profiles. setSuggestions clears
 * the container, then picks a card for each entry by its quota: ranking, boost, loading
 * placeholder or a user card with avatar, name, label and follow button. Each card is preceded by
 * a spacer, and one trailing spacer closes the row. The follow callbacks reach the theme drawable
 * and context through this holder.
 */
package app.feed3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.AvatarImage;
import rank.RankingTabsFragment;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.model2.UserProfile;
import v9.AppConfig;
import app.util.ViewUtils;

import java.util.ArrayList;

public class SuggestSectionHolder {
    /**
     * Themed background for the not-followed button; package-private so UnfollowCallback can
     * restore it.
     */
    Drawable followBackground;
    /**
     * Context of the root view; click handlers and callbacks cast it to Activity, so it must be
     * one.
     */
    Context context;
    RelativeLayout liveStreamLayout;
    LinearLayout suggestLayout, suggestContainer;
    HorizontalScrollView suggestScroll;

    private Drawable defaultAvatar;
    /**
     * Sizes are converted from dp once per holder: 10 dp gaps and 150 by 185 dp cards.
     */
    private int spacerWidth = ViewUtils.dpToPx(10);
    private int itemWidth  = ViewUtils.dpToPx(150);
    private int itemHeight  = ViewUtils.dpToPx(185);

    public SuggestSectionHolder(View view) {
        this.context = view.getContext();

        TypedArray imgDefault = context.obtainStyledAttributes(new int[]{R.attr.ava_default});
        defaultAvatar =  imgDefault.getDrawable(0);
        imgDefault.recycle();

        int[] styleableAttribute = {R.attr.bg_rounded_5};
        TypedArray a = context.obtainStyledAttributes(styleableAttribute);
        followBackground = a.getDrawable(0);
        a.recycle();

        // All four views must exist in the given layout, because setSuggestions uses them without
        // checks.
        liveStreamLayout = view.findViewById(R.id.rl_live_stream);

        suggestLayout = view.findViewById(R.id.ln_user_suggest_layout);
        suggestScroll = view.findViewById(R.id.scroll_user_suggest);
        suggestContainer = view.findViewById(R.id.ln_user_suggest_container);
    }

    /**
     * Adds a spacer, then a fixed card that opens the ranking tabs when tapped; it shows no user
     * data.
     */
    private void addRankingItem() {
        View spacerView = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(spacerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        spacerView.setLayoutParams(params);
        suggestContainer.addView(spacerView);

        // Inflated against the container but not attached, so the layout params set next decide
        // the card size.
        ConstraintLayout itemView = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.user_suggest_item_bxh, suggestContainer, false);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go to ranking
                ActivityFragmentCarrier.showFragment(context, new RankingTabsFragment());
            }
        });
        suggestContainer.addView(itemView);
    }

    /**
     * Like the ranking card, except that only the boost button inside the card is clickable; it
     * opens the registration screen.
     */
    private void addBoostItem() {
        View spacerView = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(spacerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        spacerView.setLayoutParams(params);
        suggestContainer.addView(spacerView);

        ConstraintLayout itemView = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.user_suggest_item_boost_me, suggestContainer, false);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        itemView.findViewById(R.id.btn_boost_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go to boost
                ActivityDangkyHoivien.openRegistration(context);
            }
        });
        suggestContainer.addView(itemView);
    }

    /**
     * Placeholder card with no click handling, used for entries with quota 6.
     */
    private void addLoadingItem() {
        View spacerView = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(spacerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        spacerView.setLayoutParams(params);
        suggestContainer.addView(spacerView);

        ConstraintLayout itemView = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.user_suggest_item_loading, suggestContainer, false);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        suggestContainer.addView(itemView);
    }

    /**
     * Builds a full user card: a follow button styled to match followedByMe, the avatar, a name
     * colored by canUseFrees and a label chosen by quota.
     */
    private void addUserItem(UserProfile user) {
        View spacerView = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(spacerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        spacerView.setLayoutParams(params);
        suggestContainer.addView(spacerView);

        LinearLayout itemView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.user_suggest_item_view, suggestContainer, false);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));

        AvatarImage imgAvatar = itemView.findViewById(R.id.imgAvatar);
        TextView tvName = itemView.findViewById(R.id.tv_user_name), tvLabel = itemView.findViewById(R.id.tv_label);
        TextView btnFollow = itemView.findViewById(R.id.btn_follow), tvProcessing = itemView.findViewById(R.id.btn_processing);
        // Button visible and processing hidden is the same state the callbacks return to after a
        // reply.
        btnFollow.setVisibility(View.VISIBLE);
        tvProcessing.setVisibility(View.GONE);
        if (user.followedByMe) {
            btnFollow.setText(R.string.followed_user_suggest);
            btnFollow.setBackground(context.getResources().getDrawable(R.drawable.bg_border_1_gray));
            btnFollow.setTextColor(context.getResources().getColor(R.color.kTableViewDetailLabelColor));
        } else {
            btnFollow.setText(R.string.follow);
            btnFollow.setBackground(followBackground);
            btnFollow.setTextColor(context.getResources().getColor(R.color.white));
        }
        // The listener holds this card's views and the same UserProfile object, so the callbacks
        // update the state this card reads.
        btnFollow.setOnClickListener(new FollowClickListener(this, tvProcessing, btnFollow, user, tvLabel));

        imgAvatar.setMsAccount(user);
        imgAvatar.reloadAvatar(false, true);

        // GOTO USER DETAIL
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping your own card does nothing; only other users open the detail screen.
                if(user.getId() != AppConfig.getCurrentProfile().user.getId())
                    ActivityFragmentCarrier.openUserDetail((Activity) context, user);
            }
        });

        tvName.setText(user.username);
        // For users where canUseFrees is true, the name color is resolved from the actionbar
        // attribute of MainActivity's theme; otherwise a fixed label color is used.
        if (user.canUseFrees()) {
            TypedValue typedValue = new TypedValue();
            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            tvName.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId));
        } else {
            tvName.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.kTableViewLabelColor));
        }

        // Quotas 1, 2 and 3 pick fixed texts. Any other value, such as 0, shows the count:
        // followers 12 gives "12 " plus the followers string. The follow callbacks redraw only
        // quota 0 labels.
        switch (user.quota) {
            default:
                tvLabel.setText(user.followers + " " + context.getString(R.string.followers));
                break;
            case 1:
                tvLabel.setText(R.string.facebook_friend_suggest);
                break;
            case 2:
                tvLabel.setText(R.string.google_friend_suggest);
                break;
            case 3:
                tvLabel.setText(R.string.new_bee_friend);
                break;
        }

        suggestContainer.addView(itemView);
    }

    public void setSuggestions(ArrayList<UserProfile> users) {
        // The live stream row depends on the current profile rather than the list, so it is
        // updated even when users is empty.
        if (AppConfig.getCurrentProfile().user.lsEnable) {
            liveStreamLayout.setVisibility(View.VISIBLE);
        } else {
            liveStreamLayout.setVisibility(View.GONE);
        }

        // An empty list hides the section, but the container is still cleared and still gets its
        // trailing spacer.
        if (users.size() == 0) { // HIDE SUGGEST SECTION IF NO SUGGESTED USER
            suggestLayout.setVisibility(View.GONE);
        } else {
            suggestLayout.setVisibility(View.VISIBLE);
        }

        // Clearing first keeps repeated calls from stacking cards; each call rebuilds the row.
        suggestContainer.removeAllViews();
        for (int i = 0; i < users.size(); i++) {
            UserProfile user = users.get(i);
            // Quotas 4, 5 and 6 mark non-user entries whose user data is not rendered. For
            // example, quotas [0, 4, 1] give a user card, a ranking card and a user card.
            switch (user.quota) {
                case 4:
                    addRankingItem();
                    break;
                case 5:
                    addBoostItem();
                    break;
                case 6:
                    addLoadingItem();
                    break;
                default:
                    addUserItem(user);
            }
        }

        // Each add method puts its spacer before its card, so this trailing spacer gives the last
        // card the same 10 dp gap at the end of the scroll.
        View spacerView = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(spacerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        spacerView.setLayoutParams(params);
        suggestContainer.addView(spacerView);
    }
}
