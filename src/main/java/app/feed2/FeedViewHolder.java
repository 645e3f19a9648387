/*
 * Fills one card of a RecyclerView from a transfer item that resolves to a recording and its
 * activity. The constructor looks up the child views once, reads the theme's default avatar, and
 * fixes the cover frame to a 16:9 box derived from the screen width. bindFeed draws the full
 * activity card, including an action line about who acted and a comment row. bindFeedUpdate hides
 * the action line, stores the item for later updateLikes calls, and sends songs of type 2 through
 * bindDuet. Both bind methods build a title holding the recorder's name and an optional featured
 * singer's name, then pass character offsets into UserNameSpans so the names become clickable
 * spans. Images load through Glide. Visibilities are set on both branches, so a reused holder does
 * not keep the previous item's state.
 */
package app.feed2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.AvatarImage;

import app.avatar2.AvatarBinder;
import app.avatar2.TransferItem;
import app.image.CaptionCallback;
import app.model2.Activity2;
import app.model2.Comment;
import app.model2.Record;
import app.model2.UserProfile;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.TextHelper;
import app.util.TimeFormatter;
import app.util.UserNameSpans;
import app.util.ViewUtils;
import app.util2.AppHelper;

import java.util.Locale;

public class FeedViewHolder extends RecyclerView.ViewHolder {
  // feed layout
  public LinearLayout header;
  public AvatarImage avatar;
  public CheckBox likeCheck;
  public ImageView moreButton;
  public ImageView pinIcon;
  TextView notifyTitle;
  TextView actionUsername;
  TextView recordName;
  TextView listenCount;
  TextView commentCount;
  TextView caption;
  TextView likeCount;
  TextView score;
  LinearLayout actionLayout;
  ImageView avatar2;
  View avatar2Frame;
  ViewGroup duetContainer;

  ImageView thumbnail;
  ImageView commentIcon;
  ImageView cameraIcon;
  ImageView selfieThumb;
  ImageView selfieThumb2;
  Context context;
  FrameLayout coverFrame;
  /**
   * Pixel sizes computed once in the constructor from the display width. cardWidth and cardHeight
   * size the cover frame, and sideLength sizes the selfie thumbnail in bindFeedUpdate.
   */
  int cardWidth;
  int cardHeight;
  int sideLength;

  private Drawable defaultAvatar;

  /**
   * Only bindFeedUpdate assigns this field, and updateLikes reads it, so updateLikes needs an
   * earlier bindFeedUpdate call on this holder.
   */
  TransferItem item;

  /**
   * Set to true once view lookup finishes in the constructor. Both bind methods do nothing while
   * it is false.
   */
  boolean bound = false;
  private UserNameSpans spanHelper;

  LinearLayout commentLayout;
  AvatarImage commentAvatar;
  TextView commentUser;
  TextView commentText;

  ImageView privacyIcon;
  RelativeLayout exPointLayout;
  TextView exPointText;
  TextView vipRecord;
  View factorLayout;
  TextView factorText;
  View levelCircle;

  /**
   * Views are resolved here once, so the bind methods only set their contents and visibility on
   * each reuse.
   */
  public FeedViewHolder(View itemView) {
    super(itemView);

    context = itemView.getContext();
    int[] attrs = new int[] {R.attr.ava_default};
    // Only one attribute is requested, so index 0 is the default avatar drawable. The TypedArray
    // must be recycled after reading.
    TypedArray tArr = context.obtainStyledAttributes(attrs);
    defaultAvatar = tArr.getDrawable(0);
    tArr.recycle();

    coverFrame = itemView.findViewById(R.id.frCoverFeed);
    selfieThumb = itemView.findViewById(R.id.imgSelfieThumb);
    selfieThumb2 = itemView.findViewById(R.id.imgSelfieThumb2);
    commentIcon = itemView.findViewById(R.id.imgFComment);
    header = itemView.findViewById(R.id.lnHeader);
    spanHelper = new UserNameSpans();
    likeCount = itemView.findViewById(R.id.tvLikeCount);
    actionLayout = itemView.findViewById(R.id.lnFAction);
    actionUsername = itemView.findViewById(R.id.tvFUsernameaction);
    notifyTitle = itemView.findViewById(R.id.tvNotifyTitle);
    recordName = itemView.findViewById(R.id.tvFNamerecord);
    score = itemView.findViewById(R.id.tvScore);
    cameraIcon = itemView.findViewById(R.id.imgCameraIcon);
    listenCount = itemView.findViewById(R.id.tvFNumListen);
    commentCount = itemView.findViewById(R.id.tvFNumcomment);
    caption = itemView.findViewById(R.id.tvFCaptionrecord);
    moreButton = itemView.findViewById(R.id.imgFMore);
    pinIcon = itemView.findViewById(R.id.imgFPin);
    thumbnail = itemView.findViewById(R.id.imgFThumbnailrecord);
    duetContainer = itemView.findViewById(R.id.avatarDuetContainer);
    avatar2 = itemView.findViewById(R.id.imgFAvatar2);
    avatar = itemView.findViewById(R.id.imgFAvatar);
    avatar2Frame = itemView.findViewById(R.id.avatar2Frame);
    likeCheck = itemView.findViewById(R.id.ckFlike);
    bound = true;

    DisplayMetrics displayMetrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(displayMetrics);
    // 20dp, converted to pixels for this display, is subtracted from the full screen width to give
    // the card width.
    float px =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
    // 16:9 cover card; the selfie thumbnail side is 2/5 of its height
    cardWidth = (int) (displayMetrics.widthPixels - px);
    // Example: a 1080 px wide screen at density 3 gives px = 60 and cardWidth = 1020. Integer
    // division then gives cardHeight = 1020*9/16 = 573 and sideLength = 573*2/5 = 229.
    cardHeight = cardWidth * 9 / 16;
    sideLength = cardHeight * 2 / 5;

    // The cover frame gets the exact card size. The params type assumes the frame sits inside a
    // LinearLayout.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, cardHeight);
    coverFrame.setLayoutParams(params);

    commentLayout = itemView.findViewById(R.id.comment_layout);
    commentAvatar = itemView.findViewById(R.id.imgFAvatar_comment);
    commentUser = itemView.findViewById(R.id.tv_user_comment);
    commentText = itemView.findViewById(R.id.tv_comment);

    privacyIcon = itemView.findViewById(R.id.imgVideoPrivacy);
    exPointLayout = itemView.findViewById(R.id.rl_ex_point);
    exPointText = itemView.findViewById(R.id.tv_ex_point);
    vipRecord = itemView.findViewById(R.id.tv_vip_record);
    factorLayout = itemView.findViewById(R.id.view_record_factor_ex_point);
    factorText = itemView.findViewById(R.id.tv_record_factor_ex_point);
    levelCircle = itemView.findViewById(R.id.view_user_level_circle);
  }

  /**
   * With a featured user, the duet container replaces the thumbnail. The featured user's avatar
   * goes in the first slot and the recorder's in the second, and each falls back to its own
   * default image when its avatar string is empty or null. Without a featured user, the container
   * is hidden and the recorder's avatar fills the thumbnail.
   */
  void bindDuet(final Record item) {
    if (item.featUser != null) {
      duetContainer.setVisibility(View.VISIBLE);
      thumbnail.setVisibility(View.GONE);
      ImageView avatar1 = duetContainer.findViewById(R.id.avatar1);
      ImageView avatar2 = duetContainer.findViewById(R.id.avatar2);
      if (AppHelper.isEmptyOrNull(item.featUser.getAvatar())) {
        avatar1.setImageResource(R.mipmap.defaultmp3_duet_1_ip6);
      } else {
        loadAvatar(item.featUser, avatar1, R.mipmap.defaultmp3_duet_1_ip6);
      }

      if (AppHelper.isEmptyOrNull(item.recorder.getAvatar())) {
        avatar2.setImageResource(R.mipmap.defaultmp3_duet_ip6);
      } else {
        loadAvatar(item.recorder, avatar2, R.mipmap.defaultmp3_duet_ip6);
      }
    } else {
      duetContainer.setVisibility(View.GONE);
      thumbnail.setVisibility(View.VISIBLE);
      // The signature keys Glide's cache by the recorder's avatarVersion, so a changed version
      // loads a fresh image even when the avatar URL is the same.
      com.bumptech.glide.Glide.with(BaseApplication.getInstance())
          .load(item.recorder.getAvatar())
          .apply(
              com.bumptech.glide.request.RequestOptions.centerCropTransform()
                  .placeholder(R.mipmap.defaultmp3_ip6_feed)
                  .error(R.mipmap.defaultmp3_ip6_feed)
                  .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(item.recorder.avatarVersion))))
          .into(thumbnail);
    }
  }

  /**
   * Refreshes only the like count and the check state from the stored item, leaving the rest of
   * the card as bound.
   */
  public void updateLikes() {
    likeCount.setText(item.getSize() + "");
    likeCheck.setChecked(item.isActive());
  }

  /**
   * Loads a user's avatar center-cropped with the given placeholder. Any Throwable raised while
   * starting the load is printed and swallowed, so binding continues.
   */
  void loadAvatar(UserProfile user, ImageView target, int resId) {
    com.bumptech.glide.request.RequestOptions option = com.bumptech.glide.request.RequestOptions.centerCropTransform().placeholder(resId);
    try {
      com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(user.getAvatar()).apply(option).into(target);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Fills the full activity card: recorder avatar, cover, optional selfie thumbnail, a title
   * naming the singers, an action line naming who acted, counters, a comment row when the
   * activity's entry is a Comment, and badges. It does not store tItem in the item field, so
   * updateLikes does not see this item.
   */
  public void bindFeed(final TransferItem tItem, final UserNameSpans.UserSelectListener listener) {
    if (tItem.getFile().getId() == 150571894l) {
      AppHelper.logError("bingo!");
    }
    if (bound) {
      actionLayout.setVisibility(View.VISIBLE);
      // This local shadows the item field: it is the Record resolved from the transfer item, while
      // activity is the transfer item's getFile() result.
      final Record item = tItem.resolveDetail();
      final Activity2 activity = tItem.getFile();
      // Hidden first, then shown only for a featured user on a song whose type is not 2, so each
      // bind decides the frame's visibility afresh.
      avatar2Frame.setVisibility(View.GONE);
      if (item.featUser != null && item.song.type != 2) {
        avatar2Frame.setVisibility(View.VISIBLE);
      }
      if (item.featUser != null) {
        AvatarBinder.Companion.loadAvatar(item.featUser.getAvatar(),  avatar2);
        avatar2.setVisibility(View.VISIBLE);
        // A click handler is attached only when a listener is given. With a null listener, avatar2
        // keeps whatever handler it already had.
        if (listener != null)
          avatar2.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  listener.onUserClick(item.featUser);
                }
              });

        // The level circle's background follows the featured user's exp level.
        levelCircle.setBackgroundResource(
            ViewUtils.getVipBorderDrawable(item.featUser.getExpLevel(), 0));
      }

      this.avatar.setMsAccount(item.recorder);
      this.avatar.loadAvatar();

      // showCover also receives the thumbnail view and reports a cover URL through the callback.
      // The callback loads that URL center-cropped, with the default song cover as placeholder.
      item.showCover(
              new CaptionCallback() {
                @Override
                public void onResult(String coverUrl) {
                  com.bumptech.glide.Glide.with(BaseApplication.getInstance())
                          .load(coverUrl)
                          .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform().placeholder(R.drawable.song_cover_default3x))
                          .into(thumbnail);
                }
              },
              thumbnail);
      if (item.selfieThumbnail != null) {
        cameraIcon.setVisibility(View.VISIBLE);
        selfieThumb.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams imgParams =
            (FrameLayout.LayoutParams) selfieThumb.getLayoutParams();
        // With a featured user the selfie box is 80x60 dp, otherwise 60x60 dp. These fixed dp
        // sizes differ from the sideLength-based sizes that bindFeedUpdate uses.
        if (item.hasFeatUser()) {
          imgParams.width = (int) AppUtils.dpToPx(80, selfieThumb.getContext());
          imgParams.height = (int) AppUtils.dpToPx(60, selfieThumb.getContext());
        } else {
          imgParams.width = (int) AppUtils.dpToPx(60, selfieThumb.getContext());
          imgParams.height = (int) AppUtils.dpToPx(60, selfieThumb.getContext());
        }
        selfieThumb.setLayoutParams(imgParams);
        com.bumptech.glide.Glide.with(BaseApplication.getInstance())
            .load(item.selfieThumbnail)
            .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
            .into(selfieThumb);

      } else {
        cameraIcon.setVisibility(View.GONE);
        selfieThumb.setVisibility(View.GONE);
      }

      // The recorder's name is N/A when missing, the localized "you" for the current user, and the
      // username otherwise. For any user other than the current one, a trimmed label from
      // UserNameSpans is then appended.
      String username;
      if (item.recorder.username == null) {
        username = "N/A";
      } else if (item.recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
        username = context.getResources().getString(R.string.you);
      } else {
        username = item.recorder.username;
      }
      if (item.recorder.getId() != AppConfig.getCurrentProfile().user.getId()) {
        username = username + " " + UserNameSpans.getUserLabel(item.recorder).trim();
      }

      // firstOffset marks where the recorder's part of the title ends, before " and " is appended.
      // For example, a recorder named "Ann" gives 3.
      int firstOffset = username.length();
      UserProfile featUser = null;
      int secondOffset = 0, secondLen = 0;
      // The featured user's name follows the same "you" and label rules as the recorder's, except
      // that there is no N/A fallback for a null username.
      if (item.featUser != null) {
        featUser = item.featUser;
        String featUserName = "";

        if (featUser.getId() != AppConfig.getCurrentProfile().user.getId()) {
          featUserName = item.featUser.username;
        } else {
          featUserName = context.getResources().getString(R.string.you);
        }
        if (featUser.getId() != AppConfig.getCurrentProfile().user.getId()) {
          featUserName = featUserName + " " + UserNameSpans.getUserLabel(item.featUser).trim();
        }
        username = username + " " + context.getString(R.string.and) + " " + featUserName;
        // lastIndexOf finds the featured name at the end of the string even when the same text
        // appears in the recorder's part. For example, "Ann and Bob" gives secondOffset 8 and
        // secondLen 3, and "Bob and Bob" also gives 8.
        secondOffset = username.lastIndexOf(featUserName);
        secondLen = featUserName.length();
      }

      // The title continues with the localized "sang" text and TimeFormatter's relative time for
      // audioTime. The name offsets above index into this string.
      String title = username + " " + BaseApplication.getInstance().getResources().getString(R.string.sang)+" " + TimeFormatter.timeAgo(item.audioTime, BaseApplication.getInstance()) + "  ";
      // The actor's name follows the recorder's N/A and "you" rules, but its label is not trimmed.
      // actorName.length() later bounds the actor's span in the action string.
      String actorName = "N/A";
      if (activity.user.username != null) {
        if (activity.user.getId() == AppConfig.getCurrentProfile().user.getId()) {
          actorName = context.getResources().getString(R.string.you);
        } else {
          actorName = activity.user.username;
        }
      }
      if (activity.user.getId() != AppConfig.getCurrentProfile().user.getId()) {
        actorName = actorName + " " + UserNameSpans.getUserLabel(activity.user);
      }
      String action =
          actorName
              + " "
              + TextHelper.actionText(activity)
              + " "
              + TimeFormatter.timeAgo(activity.time, BaseApplication.getInstance())
              + "  ";
      // With a featured user, the recorder's range runs from 0 to firstOffset and the featured
      // user's range is given by offset and length. Otherwise only the first username.length()
      // characters become the recorder's span.
      if (featUser != null) {
        spanHelper.setDuetNamesAt(
                notifyTitle, item.recorder, 0, firstOffset, featUser, secondOffset, secondLen, title, listener);
      } else {
        spanHelper.setUserName(item.recorder, notifyTitle, false, username.length(), title, listener);
      }

      spanHelper.setUserName(activity.user, actionUsername, false, actorName.length(), action, listener);

      recordName.setText(item.name);
      // score is null-checked, so a layout without that view still binds. The score text shows
      // only for a positive point value.
      if (score != null && item.point > 0) {
        String scoreText =
            item.point + " " + context.getResources().getString(R.string.text_score);
        score.setText(scoreText);
        score.setVisibility(View.VISIBLE);
      } else if (score != null) {
        score.setVisibility(View.GONE);
      }
      listenCount.setText(item.playCount + "");
      commentCount.setText(item.commentCount + "");
      // The caption is hidden only when it is non-null with empty text. A null caption leaves the
      // view visible and passes null to setText.
      if (item.caption != null && item.caption.toString().equals("")) {
        caption.setVisibility(View.GONE);
      } else {
        caption.setVisibility(View.VISIBLE);
        caption.setText(item.caption);
      }
      likeCount.setText(tItem.getSize() + "");
      likeCheck.setChecked(tItem.isActive());
      // The checkbox carries tItem as its tag, so code reading the tag can recover the item this
      // card was bound to.
      likeCheck.setTag(tItem);
      // The comment row uses the activity user for the avatar but the comment's own user for the
      // name.
      if (activity.entry instanceof Comment) {
        Comment comment = (Comment) activity.entry;
        commentLayout.setVisibility(View.VISIBLE);
        commentAvatar.setMsAccount(activity.user);
        commentAvatar.loadAvatar();
        commentUser.setText(comment.user.username);
        // VIP commenters get the color that the actionbar attribute resolves to in MainActivity's
        // theme. Other commenters get the table label color. Both branches set a color, so a
        // reused row does not keep the previous one.
        if(comment.user.isVip()) {
          TypedValue typedValue = new TypedValue();
          MainActivity.getInstance().getTheme()
                  .resolveAttribute(R.attr.actionbar, typedValue, true);
          int color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);
          commentUser.setTextColor(color);
        }else{
          commentUser.setTextColor(ContextCompat.getColor(MainActivity.getInstance(),R.color.kTableViewLabelColor ));
        }
        commentText.setText(comment.text);
      } else {
        commentLayout.setVisibility(View.GONE);
      }
      // The privacy icon can show only on the current user's own recordings; other cards hide it.
      if (item.recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
        if (item.security == Record.publicSecurityLevel) {
          privacyIcon.setVisibility(View.VISIBLE);
        } else {
          privacyIcon.setVisibility(View.GONE);
        }
      } else {
        privacyIcon.setVisibility(View.GONE);
      }
      // Experience points show, formatted by AppUtils.formatSize, only when positive.
      if (item.exPoint > 0) {
        exPointLayout.setVisibility(View.VISIBLE);
        exPointText.setText(AppUtils.formatSize(item.exPoint));
      } else {
        exPointLayout.setVisibility(View.GONE);
      }
      // The multiplier badge shows only above 1. It is formatted with one decimal in the US
      // locale, so 1.5 becomes "x1.5" with a dot whatever the device locale.
      if (item.currentPointFactor() > 1) {
        factorLayout.setVisibility(View.VISIBLE);
        factorText.setText(String.format(Locale.US, "x%.1f", item.currentPointFactor()));
      } else factorLayout.setVisibility(View.GONE);
      // The paid-content badge follows isPaidContent on every bind.
      if (item.isPaidContent()) {
        vipRecord.setVisibility(View.VISIBLE);
      } else {
        vipRecord.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Binds a recording card without the action line. It stores tItem for updateLikes, chooses
   * between bindDuet and the cover by song type, and sizes the selfie thumbnail from sideLength.
   * The title, counters and badges follow the same rules as in bindFeed, but no comment row is
   * bound here.
   */
  public void bindFeedUpdate(
      final TransferItem tItem, final UserNameSpans.UserSelectListener listener) {
    item = tItem;
    if (bound) {
      actionLayout.setVisibility(View.GONE);
      final Record item = tItem.resolveDetail();
      avatar2Frame.setVisibility(View.GONE);
      int catePosition = item.recorder.getFameStarRes();
      if (item.featUser != null && item.song.type != 2) {
        avatar2Frame.setVisibility(View.VISIBLE);
      }
      if (item.featUser != null) {
        AvatarBinder.Companion.loadAvatar(item.featUser.getAvatar(),  avatar2);
        avatar2.setVisibility(View.VISIBLE);
        if (listener != null)
          avatar2.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  listener.onUserClick(item.featUser);
                }
              });

        levelCircle.setBackgroundResource(
            ViewUtils.getVipBorderDrawable(item.featUser.getExpLevel(), 0));
      }
      this.avatar.setMsAccount(item.recorder);
      this.avatar.loadAvatar();
      // Song type 2 goes to bindDuet, which itself chooses between the two-avatar container and
      // the recorder's avatar. Any other type hides the container and shows the cover through
      // showCover.
      if (item.song.type == 2) {
        bindDuet(item);
      } else {
        duetContainer.setVisibility(View.GONE);
        thumbnail.setVisibility(View.VISIBLE);
        item.showCover(
                new CaptionCallback() {
                  @Override
                  public void onResult(String coverUrl) {
                    com.bumptech.glide.Glide.with(BaseApplication.getInstance())
                            .load(coverUrl)
                            .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform().placeholder(R.drawable.song_cover_default3x))
                            .into(thumbnail);
                  }
                },
                thumbnail);
      }
      // With a featured user, the selfie goes into selfieThumb2 at about 4:3: a sideLength of 229
      // gives a width of (int)(229*1.3334) = 305 and a height of 229. Otherwise selfieThumb
      // becomes a 229 px square. The unused thumbnail view is hidden.
      if (item.selfieThumbnail != null) {

        ImageView avaView;
        FrameLayout.LayoutParams params;
        cameraIcon.setVisibility(View.VISIBLE);
        if (item.hasFeatUser()) {
          avaView = selfieThumb2;
          selfieThumb.setVisibility(View.GONE);
          params = (FrameLayout.LayoutParams) avaView.getLayoutParams();
          params.width = (int) (sideLength * 1.3334F);
          params.height = sideLength;

        } else {
          avaView = selfieThumb;
          selfieThumb2.setVisibility(View.GONE);
          params = (FrameLayout.LayoutParams) avaView.getLayoutParams();
          params.width = params.height = sideLength;
        }
        avaView.setLayoutParams(params);
        avaView.setVisibility(View.VISIBLE);
        selfieThumb.setLayoutParams(params);
        com.bumptech.glide.Glide.with(BaseApplication.getInstance())
            .load(item.selfieThumbnail)
            .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
            .into(avaView);
      } else {
        cameraIcon.setVisibility(View.GONE);
        selfieThumb.setVisibility(View.GONE);
        selfieThumb2.setVisibility(View.GONE);
      }

      String username;

      if (item.recorder.username == null) {
        username = "N/A";
      } else if (item.recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
        username = context.getResources().getString(R.string.you);
      } else {
        username = item.recorder.username;
      }
      // Unlike in bindFeed, the label here is appended without trimming.
      if (item.recorder != null
          && item.recorder.getId() != AppConfig.getCurrentProfile().user.getId()) {
        username = username + " " + UserNameSpans.getUserLabel(item.recorder);
      }
      int firstOffset = username.length();
      UserProfile featUser = null;
      int secondOffset = 0, secondLen = 0;
      if (item.featUser != null) {
        featUser = item.featUser;
        String featUserName = "";

        if (featUser.getId() != AppConfig.getCurrentProfile().user.getId()) {
          featUserName = item.featUser.username;
        } else {
          featUserName = context.getResources().getString(R.string.you);
        }
        if (featUser.getId() != AppConfig.getCurrentProfile().user.getId()) {
          featUserName = featUserName + " " + UserNameSpans.getUserLabel(item.featUser);
        }
        // Replaces a null featured name with "Singer" before the name is used for the span
        // offsets.
        if(featUserName ==null) featUserName = "Singer";

        username = username + " " + context.getString(R.string.and) + " " + featUserName;
        secondOffset = username.lastIndexOf(featUserName);
        secondLen = featUserName.length();
      }

      // The title ends with one trailing space, where bindFeed's ends with two. The offsets
      // computed above index into this string.
      String title =
          username
              + " "
              + BaseApplication.getInstance().getResources().getString(R.string.sang)
              + " "
              + TimeFormatter.timeAgo(item.audioTime, BaseApplication.getInstance())
              + " ";
      if (featUser != null) {
        spanHelper.setDuetNamesAt(
                notifyTitle, item.recorder, 0, firstOffset, featUser, secondOffset, secondLen, title, listener);
      } else {
        spanHelper.setUserName(item.recorder, notifyTitle, false, username.length(), title, listener);
      }
      recordName.setText(item.name);
      if (score != null && item.point > 0) {

        String scoreText =
            item.point + " " + context.getResources().getString(R.string.text_score);
        score.setText(scoreText);
        score.setVisibility(View.VISIBLE);
      } else if (score != null) {
        score.setVisibility(View.GONE);
      }
      listenCount.setText(item.playCount + "");
      commentCount.setText(item.commentCount + "");
      if (item.caption != null && item.caption.toString().equals("")) {
        caption.setVisibility(View.GONE);
      } else {
        caption.setVisibility(View.VISIBLE);
        caption.setText(item.caption);
      }
      likeCount.setText(tItem.getSize() + "");
      likeCheck.setChecked(tItem.isActive());
      likeCheck.setTag(tItem);
      if (item.recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
        if (item.security == Record.publicSecurityLevel) {
          privacyIcon.setVisibility(View.VISIBLE);
        } else {
          privacyIcon.setVisibility(View.GONE);
        }
      } else {
        privacyIcon.setVisibility(View.GONE);
      }
      if (item.exPoint > 0) {
        exPointLayout.setVisibility(View.VISIBLE);
        exPointText.setText(AppUtils.formatSize(item.exPoint));
      } else {
        exPointLayout.setVisibility(View.GONE);
      }
      if (item.currentPointFactor() > 1) {
        factorLayout.setVisibility(View.VISIBLE);
        factorText.setText(String.format(Locale.US, "x%.1f", item.currentPointFactor()));
      } else factorLayout.setVisibility(View.GONE);
      if (item.isPaidContent()) {
        vipRecord.setVisibility(View.VISIBLE);
      } else {
        vipRecord.setVisibility(View.GONE);
      }
    }
  }
}
