/*
 * Fills a follow feed row, where the activity's user is the follower and the activity's entry is
 * the profile that was followed. bindFollow loads the followed profile's avatar and cover banner
 * and writes its name. It builds an 'actor followed target' sentence with name spans from
 * UserNameSpans. It then reconciles the follow checkbox and follower count with the current
 * profile's joined list. The item's cancelled flag and bytes-done value hold that follow state and
 * count across binds.
 */
package app.feed3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import app.avatar2.TransferItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.TimeFormatter;
import app.util.UserNameSpans;

public class FollowFeedHolder {
    boolean bound = false;
    Context context;
    private Drawable defaultAvatar;
    private UserNameSpans textHelper;

    CheckBox followCheck;
    AvatarImage avatar;
    ImageView banner;
    ProgressBar progressBar;
    TextView userName;
    TextView actionText;
    TextView followerCount;
    ImageView hoverAvatar;

    public FollowFeedHolder(View view, Context context) {
        this.context = context;
        // Reads the theme's default avatar drawable, then recycles the TypedArray as the platform
        // requires.
        TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.ava_default});
        defaultAvatar = ta.getDrawable(0);
        ta.recycle();

        textHelper = new UserNameSpans();
        actionText = view.findViewById(R.id.tvFAction);
        avatar = view.findViewById(R.id.imgFAvatar);
        banner = view.findViewById(R.id.imgFBanner);
        userName = view.findViewById(R.id.tvFUserName);
        followerCount = view.findViewById(R.id.tvFNumberFollow);
        followCheck = view.findViewById(R.id.cbFFollow);
        progressBar = view.findViewById(R.id.pbFLoading);
        hoverAvatar = view.findViewById(R.id.hvavatar);
        bound = true;
    }

    public void bindFollow(TransferItem item, UserNameSpans.UserSelectListener listener) {
        if (bound) {
            UserProfile user = (UserProfile) item.getFile().entry;
            avatar.setMsAccount(user);
            avatar.loadAvatar();
            // Default cover asset, kept when the cover path lookup below throws any exception.
            String url = "file:///android_asset/account_cover/me_background0.jpg";
            try {
                // The cover path is chosen from the followed profile's pendingCount and its id
                // narrowed to int.
                url = "file:///android_asset/"
                        + AppConfig.getCoverImagePath(
                        ((UserProfile) item.getFile().entry).pendingCount,
                        (int) (((UserProfile) item.getFile().entry).getId()));
            } catch (Exception e) {
                // keep the default cover
            }
            Glide.with(BaseApplication.getInstance())
                    .load(url)
                    .apply(new RequestOptions())
                    .into(banner);
            // me is true when the follower is the current profile and false when there is no
            // follower; target is true when the followed profile is the current profile.
            boolean me = item.getFile().user != null
                    && item.getFile().user.getId() == AppConfig.getCurrentProfile().user.getId();
            boolean target = ((UserProfile) item.getFile().entry).getId() == AppConfig.getCurrentProfile().user.getId();
            String subject = null;
            String subject2 = null;
            subject = ((UserProfile) item.getFile().entry).username;
            if (subject == null)
                subject = "N/A";
            else {
                if (((UserProfile) item.getFile().entry).getId() == AppConfig.getCurrentProfile().user.getId())
                    subject = context.getResources().getString(R.string.you);
                else
                    subject = ((UserProfile) item.getFile().entry).username;
            }
            // The name view gets the plain name before the label is appended below, so only the
            // sentence carries the label.
            userName.setText(subject);
            UserProfile targetUser = (UserProfile) item.getFile().entry;
            // The label is appended only when the target is not the current profile.
            if (targetUser.username != null && !target) {
                subject += " " + UserNameSpans.getUserLabel(targetUser);
            }

            subject2 = "N/A";
            if (item.getFile().user != null) {
                if (me) subject2 = context.getResources().getString(R.string.you);
                else subject2 = item.getFile().user.username;
            }
            if (item.getFile().user != null && !me) {
                subject2 += " " + UserNameSpans.getUserLabel(item.getFile().user);
            }

            // The follower's span covers its whole text, label included, from index 0 up to this
            // length.
            int actorIndex = subject2.length();

            UserProfile actor = item.getFile().user;
            UserProfile targetUserMain = (UserProfile) item.getFile().entry;
            String text = BaseApplication.getInstance().getResources().getString(R.string.followed);
            String followMsg = subject2 + " " + text + " "
                    + subject
                    + " " + TimeFormatter.timeAgo(item.getFile().time, BaseApplication.getInstance())
                    + "  ";
            // Without both profiles, span positions come from lengths alone; with both, the
            // followed name's start is searched for in followMsg. Example: pieces 'Ann',
            // 'followed' and 'Bob' give 'Ann followed Bob ...', and lastIndexOf returns 13.
            if (actor == null || targetUserMain == null) {
                textHelper.setDuetNames(item.getFile().user, (UserProfile) item.getFile().entry, actionText, true, subject2.length(), text.length(), subject.length(),
                        followMsg,
                        listener);
            } else {
                textHelper.setDuetNamesAt(
                        actionText,
                        actor,
                        0,
                        actorIndex,
                        targetUserMain,
                        followMsg.lastIndexOf(subject),
                        subject.length(),
                        followMsg,
                        listener
                );
            }
            // The follow box is made invisible rather than gone when the followed profile is the
            // current one, so it still takes its space in the row.
            followCheck.setVisibility(target ? View.INVISIBLE : View.VISIBLE);
            boolean follow = AppConfig
                    .getCurrentProfile()
                    .isInJoinedList(user);
            // When the stored flag differs from the joined list, the flag is flipped and the
            // stored count moves by one. Example: count 10 with flag false and the profile now
            // joined gives flag true and count 11.
            if (item.isCancelled() != follow) {
                item.setCancelled(follow);
                item.setBytesDone(item.getBytesDone() + (follow ? 1 : -1));
            }
            followerCount.setText(item.getBytesDone() + " " + BaseApplication.getInstance().getResources().getString(R.string.followers));
            followCheck.setChecked(follow);
            // The tag carries the item for whoever handles this checkbox.
            followCheck.setTag(item);
        }
    }
}
