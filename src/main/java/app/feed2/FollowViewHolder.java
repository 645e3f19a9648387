/*
 * Fills a card for an activity in which one user followed another: avatar, a banner image from
 * bundled assets, the followed user's name, an action sentence with clickable names, a follower
 * count and a follow checkbox. Follow state is read from the current profile's joinedUserIds. The
 * transfer item keeps the last seen follow state in its cancelled flag and the follower count in
 * its bytes-done counter, and bind adjusts the count when the two disagree. While the item is
 * dirty, a progress bar takes the checkbox's place.
 */
package app.feed2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import app.avatar2.TransferItem;
import app.model2.Activity2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.TimeFormatter;
import app.util.UserNameSpans;

public class FollowViewHolder extends RecyclerView.ViewHolder {
  Context context;
  AvatarImage avatar;
  ImageView banner;
  TextView actionText;
  TextView userName;
  TextView followCount;
  boolean initialized = false;
  public CheckBox followCheck;
  public ProgressBar loading;
  private Drawable defaultAvatar;
  private LinearLayout indicator;

  /**
   * True when the current profile's joined user ids contain the given id.
   */
  private boolean isFollowing(long userId) {
    return AppConfig.getCurrentProfile().joinedUserIds.contains(userId);
  }

  private UserNameSpans spanHelper;

  public FollowViewHolder(View itemView) {
    super(itemView);
    context = itemView.getContext();
    int[] attrs = new int[] {R.attr.ava_default};
    TypedArray tArr = itemView.getContext().obtainStyledAttributes(attrs);
    defaultAvatar = tArr.getDrawable(0);
    tArr.recycle();

    spanHelper = new UserNameSpans();
    actionText = itemView.findViewById(R.id.tvFAction);
    avatar = itemView.findViewById(R.id.imgFAvatar);
    banner = itemView.findViewById(R.id.imgFBanner);
    userName = itemView.findViewById(R.id.tvFUserName);
    followCount = itemView.findViewById(R.id.tvFNumberFollow);
    followCheck = itemView.findViewById(R.id.cbFFollow);
    loading = itemView.findViewById(R.id.pbFLoading);
    indicator = itemView.findViewById(R.id.indicator);
    initialized = true;
  }

  /**
   * Binds only when the activity's entry is a UserProfile. That profile is the user who was
   * followed, while activity.user is the one who acted.
   */
  public void bind(TransferItem tItem, UserNameSpans.UserSelectListener listener) {
    if (initialized && tItem.getFile().entry instanceof UserProfile) {
      UserProfile user = (UserProfile) tItem.getFile().entry;
      Activity2 activity = tItem.getFile();
      avatar.setMsAccount(user);
      avatar.loadAvatar();

      // Fallback banner asset, kept when getCoverImagePath throws, since any exception there is
      // ignored. The user id is narrowed to int for that lookup.
      String coverImg = "file:///android_asset/account_cover/me_background0.jpg";
      try {
        coverImg =
            "file:///android_asset/"
                + AppConfig.getCoverImagePath(
                    ((UserProfile) tItem.getFile().entry).pendingCount,
                    (int) ((UserProfile) tItem.getFile().entry).getId());
      } catch (Exception ignored) {
      }
      com.bumptech.glide.Glide.with(BaseApplication.getInstance())
          .load(coverImg)
          .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
          .into(banner);
      // The shown name is the username (empty when null) or "you" for the current user. The label
      // is appended only after setText, so it appears in the action sentence but not in userName.
      String username = user.username != null ? user.username : "";
      if (user.getId() == AppConfig.getCurrentProfile().user.getId()) {
        username = context.getResources().getString(R.string.you);
      }
      userName.setText(username);
      if (user.getId() != AppConfig.getCurrentProfile().user.getId()) {
        username = username + " " + UserNameSpans.getUserLabel(user);
      }
      String action =
          ( activity.user.getId() == AppConfig.getCurrentProfile().user.getId()
                  ? context.getResources().getString(R.string.you)
                  : activity.user.username);
      if( activity.user.getId() != AppConfig.getCurrentProfile().user.getId() ) {
        action+=" "+UserNameSpans.getUserLabel(activity.user);
      }
      // actionNameLength ends the actor's span. The followed user's span is found with
      // lastIndexOf(username), so it lands after the "followed" text even when both names match.
      int actionNameLength = action.length();
      action+=" "+BaseApplication.getInstance().getResources().getString(R.string.followed) + " " + username + " " + TimeFormatter.timeAgo(activity.time, BaseApplication.getInstance()) + "  ";
      spanHelper.setDuetNamesAt(actionText,  activity.user, 0,  actionNameLength, user, action.lastIndexOf(username), username.length(), action, listener);

      // Example: a stored flag of false with a count of 10, and the user now in joinedUserIds,
      // gives a flag of true and a count of 11. Unfollowing later turns 11 back into 10. When the
      // flag and the live state agree, the count is left unchanged.
      boolean follwoing = isFollowing(user.getId());
      if (tItem.isCancelled() != follwoing) {
        tItem.setCancelled(follwoing);
        tItem.setBytesDone(tItem.getBytesDone() + (follwoing ? 1 : -1));
      }
      followCount.setText(tItem.getBytesDone() + " " + BaseApplication.getInstance().getResources().getString(R.string.followers));
      followCheck.setChecked(follwoing);
      // The checkbox is hidden for the current user's own profile, and the dirty check below is
      // skipped for that user.
      followCheck.setVisibility(
          user.getId() == AppConfig.getCurrentProfile().user.getId() ? View.GONE : View.VISIBLE);

      if (user.getId() != AppConfig.getCurrentProfile().user.getId()) {
        // A dirty item swaps the checkbox for the progress bar; otherwise the checkbox shows and
        // the bar hides.
        if (tItem.dirty) {
          loading.setVisibility(View.VISIBLE);
          followCheck.setVisibility(View.GONE);
        } else {
          loading.setVisibility(View.GONE);
          followCheck.setVisibility(View.VISIBLE);
        }
      }
    }
  }
}
