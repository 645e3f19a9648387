/*
 * View holder for one user row. The constructor looks up the row's views and reads the theme's
 * default avatar. bindAccount or bindAccountWithMode then store a UserItem and call updateViews,
 * which redraws the follow checkbox and state text, the name with its optional label and color,
 * the follower count, and the avatar. The checkbox, state text and follower count are
 * null-checked, so layouts that lack them still bind.
 */
package app.friends;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.AvatarImage;

import app.model2.UserProfile;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.UserNameSpans;

public class FollowCell {
    /**
     * When true, the name gets a space and UserNameSpans.getUserLabel(profile) appended; it is
     * only checked when a profile is present.
     */
    public boolean showCount = true;
    /**
     * Set on each bind; true hides the checkbox and state text and binds the avatar through
     * bindAccount instead of setMsAccount.
     */
    boolean hideFollow = false;
    public AvatarImage avatar;
    public TextView userName;
    public TextView followState;
    public TextView followerCount;
    public CheckBox followCheck;
    public ProgressBar loading;
    public FrameLayout chatIcon;
    public ImageView checkIcon;
    ImageView hiddenAvatar;
    UserItem account;
    /**
     * updateViews returns at once while this is false; the constructor sets it only after all view
     * lookups.
     */
    boolean bound = false;
    private Context context;
    private UserNameSpans formatter;
    private Drawable defaultAvatar;

    public FollowCell(Context context, View view) {
        this.context = context;

        // Resolves ava_default from the context's theme; recycle returns the TypedArray to the
        // system after the single read.
        TypedArray attrs = context.obtainStyledAttributes(new int[]{R.attr.ava_default});
        this.defaultAvatar = attrs.getDrawable(0);
        attrs.recycle();

        followCheck = view.findViewById(R.id.cbFFollow);
        followState = view.findViewById(R.id.tvFollowState);
        avatar = view.findViewById(R.id.imgFAvatar);
        userName = view.findViewById(R.id.tvFUserName);
        followerCount = view.findViewById(R.id.tvFNumberFollow);
        loading = view.findViewById(R.id.pbFLoading);
        formatter = new UserNameSpans();
        checkIcon = view.findViewById(R.id.img_check);
        chatIcon = view.findViewById(R.id.chat_to_icon);
        hiddenAvatar = view.findViewById(R.id.hvavatar);
        bound = true;
    }

    /**
     * Reads the item stored by the last bind without a null check, so a bind call must come first.
     */
    void updateViews() {
        UserItem user = this.account;
        if (!bound)
            return;
        if (followCheck != null) {
            // The checkbox mirrors the pending flag and carries the UserItem as its tag.
            followCheck.setChecked(user.isPending());
            followCheck.setTag(user);

            // A row with no profile, or the signed-in user's own row, hides the checkbox and state
            // text with INVISIBLE, so they keep their space.
            if (user.getUser() != null
                    && user.getUser().getId() != (AppConfig.getCurrentProfile().user.getId())) {
                followCheck.setVisibility(android.view.View.VISIBLE);
                if (followState != null) {
                    followState.setVisibility(android.view.View.VISIBLE);
                    // Pending shows the followed text in the action bar color; otherwise the
                    // not-followed text is drawn in the detail label color.
                    if (user.isPending()) {
                        followState.setText(context.getResources().getString(R.string.cell_user_followed));
                        followState.setTextColor(AppUtils.getActionBarColor(context));
                    } else {
                        followState.setText(context.getResources().getString(R.string.cell_user_notfollow));
                        followState.setTextColor(context.getResources().getColor(R.color.kTableViewDetailLabelColor));

                    }
                }

            } else {
                followCheck.setVisibility(android.view.View.INVISIBLE);
                if (followState != null)
                    followState.setVisibility(android.view.View.INVISIBLE);
            }
            // Checked last, so hideFollow hides both views even after the branch above has shown
            // them.
            if (hideFollow) {
                followCheck.setVisibility(android.view.View.INVISIBLE);
                if (followState != null)
                    followState.setVisibility(android.view.View.INVISIBLE);
            }
        }
        String display;
        // A row without a profile reads "N/A" and gets no label. Otherwise, with showCount on, a
        // user "ann" becomes "ann" plus a space and the label text.
        if (user.getUser() == null) {
            display = "N/A";
        } else {
            display = user.getUser().username;
        }
        UserProfile profile = user.getUser();
        if (profile != null && showCount) {
            display += " " + UserNameSpans.getUserLabel(profile);
        }

        userName.setText(display);
        // Users for whom canUseFrees() is true get the theme's actionbar color for their name,
        // resolved through MainActivity.getInstance(), so that instance must exist when a row
        // binds.
        if (user.getUser() != null && user.getUser().canUseFrees()) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = MainActivity.getInstance().getTheme();
            theme.resolveAttribute(R.attr.actionbar, typedValue, true);
            int color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);

            userName.setTextColor(color);
        } else {
            userName.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.kTableViewLabelColor));

        }

        // Prints the count, a space and the short "followers" string, e.g. 12 becomes "12"
        // followed by that word.
        if (followerCount != null)
            followerCount.setText(user.getFollowerCount() + " " + context.getResources().getString(R.string.followers_short));
        // Either way of binding is followed by loadAvatar, so the image is requested on every
        // update.
        if (hideFollow) {
            avatar.bindAccount(user.getUser(), false);
        } else {
            avatar.setMsAccount(user.getUser());
        }
        avatar.loadAvatar();
    }

    /**
     * Default binding keeps the follow controls visible.
     */
    public void bindAccount(UserItem account) {
        bindAccountWithMode(account, false);
    }

    public void bindAccountWithMode(UserItem account, boolean hideFollow) {
        this.account = account;
        this.hideFollow = hideFollow;
        updateViews();
    }
}
