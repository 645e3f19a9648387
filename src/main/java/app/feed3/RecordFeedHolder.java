/*
 * Binds a recording feed row in two forms. The full form has an action line naming the activity's
 * user and a comment preview; the compact form has neither but can show a point factor badge. The
 * constructor looks up the views once and derives the cover and selfie sizes from the display
 * width. Each bind method resolves the Record from the TransferItem and picks the duet avatar
 * cover or the song cover through updateDuetCover or showCover. It then sizes the selfie
 * thumbnail, builds the title with name spans from UserNameSpans, and fills counts, like state,
 * experience points and the paid marker.
 */
package app.feed3;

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

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.AvatarImage;

import app.avatar2.AvatarBinder;
import app.avatar2.TransferItem;
import app.image.CaptionCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.request.RequestOptions;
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

public class RecordFeedHolder {
    /**
     * Last item passed to either bind method; it is stored even when bound is false.
     */
    TransferItem item;
    /**
     * Set by the constructor; both bind methods skip all work while it is false.
     */
    boolean bound = false;
    Context context;
    private Drawable defaultAvatar;
    private UserNameSpans textHelper;

    FrameLayout coverFrame;

    ImageView avatar2Image;
    public AvatarImage avatar;
    View avatar2Frame, levelCircle;
    ViewGroup duetContainer;
    ImageView selfieThumb, selfieThumb2;
    ImageView imgFComment;
    ImageView thumbnail;

    ImageView moreIcon, cameraIcon;

    LinearLayout lnHeader, lnFAction;
    TextView titleText;
    TextView actionText;
    TextView nameText;
    TextView scoreText;
    TextView listenCount;
    TextView commentCount;
    TextView captionText;
    TextView likeCount;
    CheckBox likeCheck;

    /**
     * Cover frame size and selfie base size in pixels, fixed at construction from the display
     * width.
     */
    int width, height, avatarSize;

    LinearLayout comment_layout;
    AvatarImage imgFAvatar_comment;
    TextView tv_user_comment;
    TextView tv_comment;

    RelativeLayout rl_ex_point;
    TextView tv_ex_point;
    TextView tvVipRecord;
    View view_record_factor_ex_point;
    TextView tv_record_factor_ex_point;

    public RecordFeedHolder(View view, Context context) {
        this.context = context;
        TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.ava_default});
        defaultAvatar = ta.getDrawable(0);
        ta.recycle();

        coverFrame = view.findViewById(R.id.frCoverFeed);

        selfieThumb = view.findViewById(R.id.imgSelfieThumb);
        selfieThumb2 = view.findViewById(R.id.imgSelfieThumb2);
        imgFComment = view.findViewById(R.id.imgFComment);
        lnHeader = view.findViewById(R.id.lnHeader);
        textHelper = new UserNameSpans();
        likeCount = view.findViewById(R.id.tvLikeCount);
        lnFAction = view.findViewById(R.id.lnFAction);
        actionText = view.findViewById(R.id.tvFUsernameaction);
        titleText = view.findViewById(R.id.tvNotifyTitle);
        nameText = view.findViewById(R.id.tvFNamerecord);
        scoreText = view.findViewById(R.id.tvScore);
        cameraIcon = view.findViewById(R.id.imgCameraIcon);
        listenCount = view.findViewById(R.id.tvFNumListen);
        commentCount = view.findViewById(R.id.tvFNumcomment);
        captionText = view.findViewById(R.id.tvFCaptionrecord);
        moreIcon = view.findViewById(R.id.imgFMore);
        thumbnail = view.findViewById(R.id.imgFThumbnailrecord);

        duetContainer = view.findViewById(R.id.avatarDuetContainer);
        avatar2Image = view.findViewById(R.id.imgFAvatar2);
        avatar = view.findViewById(R.id.imgFAvatar);
        avatar2Frame = view.findViewById(R.id.avatar2Frame);
        likeCheck = view.findViewById(R.id.ckFlike);
        bound = true;

        // Cover width is the display width less 20dp, height follows 16:9, and avatarSize is two
        // fifths of the height. Example: a 1080 px display at density 3 gives a 60 px margin,
        // width 1020, height 573 and avatarSize 229 after integer division.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        width = (int) (metrics.widthPixels - px);
        height = width * 9 / 16;
        avatarSize = height * 2 / 5;

        // The frame is sized with LinearLayout params built from the computed width and height,
        // replacing the size given by the layout file.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        coverFrame.setLayoutParams(params);

        comment_layout = view.findViewById(R.id.comment_layout);
        imgFAvatar_comment = view.findViewById(R.id.imgFAvatar_comment);
        tv_user_comment = view.findViewById(R.id.tv_user_comment);
        tv_comment = view.findViewById(R.id.tv_comment);

        rl_ex_point = view.findViewById(R.id.rl_ex_point);
        tv_ex_point = view.findViewById(R.id.tv_ex_point);
        tvVipRecord = view.findViewById(R.id.tv_vip_record);
        view_record_factor_ex_point = view.findViewById(R.id.view_record_factor_ex_point);
        tv_record_factor_ex_point = view.findViewById(R.id.tv_record_factor_ex_point);
        levelCircle = view.findViewById(R.id.view_user_level_circle);
    }

    /**
     * Chooses between the two-avatar duet cover and the single thumbnail. With a featured user,
     * the recorder's avatar goes in avatar1 and the featured user's in avatar2; each falls back to
     * its own duet placeholder when its avatar string is empty or null. Without a featured user,
     * the recorder's avatar fills the thumbnail.
     */
    void updateDuetCover(Record record) {
        if (record.featUser != null) {
            duetContainer.setVisibility(View.VISIBLE);
            thumbnail.setVisibility(View.GONE);
            ImageView img1 = duetContainer.findViewById(R.id.avatar1), img2 = duetContainer.findViewById(R.id.avatar2);
            if (AppHelper.isEmptyOrNull(record.featUser.getAvatar())) {
                img2.setImageResource(R.mipmap.defaultmp3_duet_1_ip6);
            } else {
                AvatarBinder.Companion.loadAvatar(record.featUser.getAvatar(), img2);
            }
            if (AppHelper.isEmptyOrNull(record.recorder.getAvatar())) {
                img1.setImageResource(R.mipmap.defaultmp3_duet_ip6);
            } else {
                AvatarBinder.Companion.loadAvatar(record.recorder.getAvatar(), img1);
            }

        } else {
            duetContainer.setVisibility(View.GONE);
            thumbnail.setVisibility(View.VISIBLE);
            // The avatarVersion signature gives each avatar version its own Glide cache key, so a
            // changed avatar is fetched again instead of served from cache.
            Glide.with(BaseApplication.getInstance())
                    .load(record.recorder.getAvatar())
                    .apply(new RequestOptions()
                            
                            .placeholder(R.mipmap.defaultmp3_ip6_feed)
                            .error(R.mipmap.defaultmp3_ip6_feed)
                            .signature(new ObjectKey(String.valueOf(record.recorder.avatarVersion)))
                    )
                    .into(thumbnail);
        }
    }

    /**
     * Full variant: shows the action row with the activity's user and action, the recording title
     * and cover, and a comment preview when the activity's entry is a Comment. The activity's user
     * must be non-null, since its username and id are read without a check.
     */
    public void bindWithActions(TransferItem item, UserNameSpans.UserSelectListener listener) {
        this.item = item;
        if (bound) {
            lnFAction.setVisibility(View.VISIBLE);
            // resolveDetail supplies the Record for every field below; its recorder and song are
            // read without checks, so both must be present.
            final Record record = item.resolveDetail();
            final Activity2 file = item.getFile();
            // The second-avatar frame is hidden first and shown again only for a featured user on
            // a non-duet song, so a recycled row does not keep an earlier frame.
            avatar2Frame.setVisibility(View.GONE);
            record.recorder.getFameStarRes();
            // song type 2 is a duet
            if (record.featUser != null && record.song.songType != 2) {
                avatar2Frame.setVisibility(View.VISIBLE);
                record.featUser.getFameStarRes();
            }
            final UserProfile other = record.featUser;
            // The featured user's small avatar, its click handler and its level ring are set
            // whenever there is a featured user, even on duet songs where the frame stays hidden.
            if (other != null) {
                AvatarBinder.Companion.loadAvatar(other.getAvatarThumb(), avatar2Image);
                avatar2Image.setVisibility(View.VISIBLE);
                if (listener != null) {
                    avatar2Image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onUserClick(record.featUser);
                        }
                    });
                }
                levelCircle.setBackgroundResource(ViewUtils.getVipBorderDrawable(other.getExpLevel(), 0));
            }

            avatar.setMsAccount(record.recorder);
            avatar.loadAvatar();
            // Duet songs use the avatar cover; other songs ask the record for a cover URL and load
            // it with the default song cover as placeholder.
            if (record.song.songType == 2) {
                updateDuetCover(record);
            } else {
                duetContainer.setVisibility(View.GONE);
                thumbnail.setVisibility(View.VISIBLE);
                record.showCover(new CaptionCallback() {
                    @Override
                    public void onResult(String coverUrl) {
                        Glide.with(BaseApplication.getInstance())
                                .load(coverUrl)
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.song_cover_default3x))
                                .into(thumbnail);
                    }
                }, thumbnail);
            }
            // The second selfie slot is not used in this variant and is hidden on every bind.
            selfieThumb2.setVisibility(View.GONE);
            if (record.selfieThumbnail != null) {
                cameraIcon.setVisibility(View.VISIBLE);
                selfieThumb.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selfieThumb.getLayoutParams();
                // With a featured user the selfie is about 4:3 wide, otherwise square. Example:
                // avatarSize 229 gives 305 by 229, or 229 by 229.
                if (record.hasFeatUser()) {
                    params.width = (int) (avatarSize * 1.3334f);
                    params.height = avatarSize;
                } else {
                    params.height = params.width = avatarSize;
                }
                selfieThumb.setLayoutParams(params);
                Glide.with(BaseApplication.getInstance())
                        .load(record.selfieThumbnail)
                        .apply(new RequestOptions())
                        .into(selfieThumb);
            } else {
                cameraIcon.setVisibility(View.GONE);
                selfieThumb.setVisibility(View.GONE);
            }

            // Recorder name is 'N/A' with no username, the localized 'you' for the current
            // profile, and otherwise the username plus its user label.
            String recorderName = null;
            if (record.recorder.username == null) {
                recorderName = "N/A";
            } else if (record.recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
                recorderName = context.getResources().getString(R.string.you);
            } else {
                recorderName = record.recorder.username;
            }
            if (record.recorder.username != null && record.recorder.getId() != AppConfig.getCurrentProfile().user.getId())
                recorderName += " " + UserNameSpans.getUserLabel(record.recorder);

            // recorderIndex is taken before the " and <friend>" suffix, with the friend's label, is
            // appended, so the recorder's span runs from 0 to the end of the recorder
            // name plus its label. Moving this line below the duet block would stretch that span
            // over the friend's name.
            int recorderIndex = recorderName.length();
            UserProfile userCheck = record.recorder;
            String[] friends = null;
            UserProfile attachedFriend = null;
            String subject = null;
            // With a featured user the title names both people joined by the localized 'and', the
            // friend shown as 'you' or as name plus label. subject keeps the friend's text so its
            // span can be located.
            if (record.featUser != null) {
                if (record.featUser.getId() != AppConfig.getCurrentProfile().user.getId())
                    friends = new String[]{record.featUser.username};
                else
                    friends = new String[]{context.getResources().getString(R.string.you)};
                if (record.featUser.getId() != AppConfig.getCurrentProfile().user.getId())
                    friends[0] += " " + UserNameSpans.getUserLabel(record.featUser);

                recorderName += " " + context.getString(R.string.and) + " " + friends[0];
                attachedFriend = record.featUser;
                subject = friends[0];
            }

            String actionNotifyTitle = BaseApplication.getInstance().getResources().getString(R.string.sang);
            String title = recorderName
                    + " " + actionNotifyTitle
                    + " " + TimeFormatter.timeAgo(record.audioTime, BaseApplication.getInstance())
                    + "  ";
            // The action line names the activity's user, not the recorder, by the same 'N/A',
            // 'you' or username rule. Its label is added to the text, but name.length() below
            // spans only the name.
            String name = file.user.username != null ? (file.user.getId() != AppConfig.getCurrentProfile().user.getId() ? file.user.username : context.getResources().getString(R.string.you)) : "N/A";
            String actionLine = name;
            if (file.user.username != null && file.user.getId() != AppConfig.getCurrentProfile().user.getId())
                actionLine += " " + UserNameSpans.getUserLabel(file.user);
            actionLine += " " + TextHelper.actionText(file);

            // A solo title spans the whole recorderName, label included. A duet title spans the
            // recorder from 0 to recorderIndex and the friend from the last occurrence of subject,
            // so a match inside the recorder's own name is skipped. recorderName is a prefix of
            // title, so the index holds in both. Example: 'Ann' and 'Bob' joined by 'and' give
            // 'Ann and Bob', recorderIndex 3 and friend start 8.
            if (friends == null) {
                textHelper.setUserName(userCheck, titleText, false, recorderName.length(), title, listener);
            } else {
                textHelper.setDuetNamesAt(
                        titleText,
                        userCheck,
                        0,
                        recorderIndex,
                        attachedFriend,
                        recorderName.lastIndexOf(subject),
                        subject.length(),
                        title,
                        listener
                );
            }
            textHelper.setUserName(file.user, actionText, false, name.length(),
                    actionLine,
                    listener);

            nameText.setText(record.name);
            // The score appears only when it is positive and the score view exists.
            if (scoreText != null && record.point > 0) {
                String pScore = record.point + " " + context.getResources().getString(R.string.text_score);
                scoreText.setText(pScore);
                scoreText.setVisibility(View.VISIBLE);
            } else
                scoreText.setVisibility(View.GONE);
            // Play and comment counts print as plain integers, zero included.
            listenCount.setText(record.playCount == 0 ? record.playCount + "" : record.playCount + "");
            commentCount.setText(record.commentCount == 0 ? record.commentCount + "" : record.commentCount + "");
            // Only a non-null empty caption hides the view; a null caption keeps it visible with
            // empty text.
            if (record.caption != null && record.caption.toString().equals(""))
                captionText.setVisibility(View.GONE);
            else {
                captionText.setVisibility(View.VISIBLE);
                captionText.setText(record.caption);
            }
            // Like count and liked state come from the item's size and active flag; the tag
            // carries the item for whoever handles the like box.
            likeCount.setText(item.getSize() + "");
            likeCheck.setChecked(item.isActive());
            likeCheck.setTag(item);

            // A Comment entry shows a preview with the commenter's avatar, name and text; any
            // other entry hides it.
            if (item.getFile().entry instanceof Comment) {
                Comment commentItem = (Comment) item.getFile().entry;
                comment_layout.setVisibility(View.VISIBLE);
                imgFAvatar_comment.setMsAccount(commentItem.user);
                imgFAvatar_comment.loadAvatar();
                tv_user_comment.setText(commentItem.user.username);
                // Commenters for whom canUseFrees is true get their name colored from the
                // MainActivity theme's actionbar attribute; others get the fixed label color. Both
                // branches need MainActivity.getInstance() to be non-null.
                if (commentItem.user.canUseFrees()) {
                    TypedValue typedValue = new TypedValue();
                    MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
                    int color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);
                    tv_user_comment.setTextColor(color);
                } else
                    tv_user_comment.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.kTableViewLabelColor));
                tv_comment.setText(commentItem.text);
            } else {
                comment_layout.setVisibility(View.GONE);
            }
            // Experience points show, formatted by AppUtils.formatSize, only when positive.
            if (record.exPoint > 0) {
                rl_ex_point.setVisibility(View.VISIBLE);
                tv_ex_point.setText(AppUtils.formatSize(record.exPoint));
            } else {
                rl_ex_point.setVisibility(View.GONE);
            }
            // The point-factor badge is hidden on every full bind; only bindCompact can show it.
            view_record_factor_ex_point.setVisibility(View.GONE);

            // The paid marker follows isPaidContent on every bind, so a recycled row does not keep
            // it.
            if (record.isPaidContent()) {
                tvVipRecord.setVisibility(View.VISIBLE);
            } else {
                tvVipRecord.setVisibility(View.GONE);
            }
        }
    }

    /* Compact */

    public void bindCompact(TransferItem item, UserNameSpans.UserSelectListener listener) {
        // Compact variant: no action row and no comment preview fill. It can show the point factor
        // badge, and it hides the selfie on duet songs.
        this.item = item;
        if (bound) {
            lnFAction.setVisibility(View.GONE);
            actionText.setText(null); // a row recycled from bindWithActions keeps its action line otherwise
            final Record record = item.resolveDetail();
            avatar2Frame.setVisibility(View.GONE);
            record.recorder.getFameStarRes();
            final UserProfile other = record.featUser;
            if (other != null) {
                // The second-avatar frame follows the same rule as the full variant: it is shown
                // only for a featured user on a non-duet song.
                if (record.song.songType != 2) {
                    avatar2Frame.setVisibility(View.VISIBLE);
                }
                AvatarBinder.Companion.loadAvatar(other.getAvatarThumb(), avatar2Image);
                avatar2Image.setVisibility(View.VISIBLE);
                if (listener != null) {
                    avatar2Image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onUserClick(record.featUser);
                        }
                    });
                }
                levelCircle.setBackgroundResource(ViewUtils.getVipBorderDrawable(other.getExpLevel(), 0));
            }

            // Recorder avatar and cover choice match the full variant.
            avatar.setMsAccount(record.recorder);
            avatar.loadAvatar();
            if (record.song.songType == 2) {
                updateDuetCover(record);
            } else {
                duetContainer.setVisibility(View.GONE);
                thumbnail.setVisibility(View.VISIBLE);
                record.showCover(new CaptionCallback() {
                    @Override
                    public void onResult(String coverUrl) {
                        Glide.with(BaseApplication.getInstance())
                                .load(coverUrl)
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.song_cover_default3x))
                                .into(thumbnail);
                    }
                }, thumbnail);
            }
            // Selfie placement: duet songs show none. With a featured user it goes in the second
            // slot at about 4:3, hiding the first; otherwise it goes square in the first slot,
            // hiding the second.
            if (record.selfieThumbnail != null) {
                cameraIcon.setVisibility(View.VISIBLE);
                if (record.song.songType != 2) {
                    ImageView siteView = selfieThumb;
                    FrameLayout.LayoutParams params;
                    if (record.hasFeatUser()) {
                        siteView = selfieThumb2;
                        selfieThumb.setVisibility(View.GONE);
                        params = (FrameLayout.LayoutParams) siteView.getLayoutParams();
                        params.width = (int) (avatarSize * 1.3334f);
                        params.height = avatarSize;
                    } else {
                        selfieThumb2.setVisibility(View.GONE);
                        params = (FrameLayout.LayoutParams) siteView.getLayoutParams();
                        params.width = params.height = avatarSize;
                    }
                    siteView.setLayoutParams(params);
                    siteView.setVisibility(View.VISIBLE);
                    selfieThumb.setLayoutParams(params);
                    Glide.with(BaseApplication.getInstance())
                            .load(record.selfieThumbnail)
                            .apply(new RequestOptions())
                            .into(siteView);
                } else {
                    selfieThumb.setVisibility(View.GONE);
                    selfieThumb2.setVisibility(View.GONE);
                }
            } else {
                cameraIcon.setVisibility(View.GONE);
                selfieThumb.setVisibility(View.GONE);
                selfieThumb2.setVisibility(View.GONE);
            }

            // Same recorder-name rule as the full variant.
            String recorderName = null;
            if (record.recorder.username == null) {
                recorderName = "N/A";
            } else if (record.recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
                recorderName = context.getResources().getString(R.string.you);
            } else {
                recorderName = record.recorder.username;
            }
            if (record.recorder.username != null && record.recorder.getId() != AppConfig.getCurrentProfile().user.getId())
                recorderName += " " + UserNameSpans.getUserLabel(record.recorder);

            // Taken before the friend suffix is appended, so the recorder's span ends after its
            // own name and label, as in the full variant.
            int recorderIndex = recorderName.length();
            UserProfile userCheck = record.recorder;
            String[] friends = null;
            UserProfile attachedFriend = null;
            String subject = null;
            if (record.featUser != null) {
                if (record.featUser.getId() != AppConfig.getCurrentProfile().user.getId())
                    friends = new String[]{record.featUser.username};
                else
                    friends = new String[]{context.getResources().getString(R.string.you)};
                if (record.featUser.getId() != AppConfig.getCurrentProfile().user.getId())
                    friends[0] += " " + UserNameSpans.getUserLabel(record.featUser);

                recorderName += " " + context.getString(R.string.and) + " " + friends[0];
                attachedFriend = record.featUser;
                subject = friends[0];
            }

            String actionNotifyTitle = BaseApplication.getInstance().getResources().getString(R.string.sang);
            // Unlike the full variant, the title ends with a single space.
            String title = recorderName
                    + " " + actionNotifyTitle
                    + " " + TimeFormatter.timeAgo(record.audioTime, BaseApplication.getInstance())
                    + " ";
            if (friends == null) {
                textHelper.setUserName(userCheck, titleText, false, recorderName.length(), title, listener);
            } else {
                textHelper.setDuetNamesAt(
                        titleText,
                        userCheck,
                        0,
                        recorderIndex,
                        attachedFriend,
                        recorderName.lastIndexOf(subject),
                        subject.length(),
                        title,
                        listener
                );
            }
            // Record name, score, counts and caption follow the full variant's rules.
            nameText.setText(record.name);
            if (scoreText != null && record.point > 0) {
                String pScore = record.point + " " + context.getResources().getString(R.string.text_score);
                scoreText.setText(pScore);
                scoreText.setVisibility(View.VISIBLE);
            } else
                scoreText.setVisibility(View.GONE);
            listenCount.setText(record.playCount == 0 ? record.playCount + "" : record.playCount + "");
            commentCount.setText(record.commentCount == 0 ? record.commentCount + "" : record.commentCount + "");
            if (record.caption != null && record.caption.toString().equals(""))
                captionText.setVisibility(View.GONE);
            else {
                captionText.setVisibility(View.VISIBLE);
                captionText.setText(record.caption);
            }
            // Same like binding as the full variant.
            likeCount.setText(item.getSize() + "");
            likeCheck.setChecked(item.isActive());
            likeCheck.setTag(item);

            // Experience points as in the full variant, shown only when positive.
            if (record.exPoint > 0) {
                rl_ex_point.setVisibility(View.VISIBLE);
                tv_ex_point.setText(AppUtils.formatSize(record.exPoint));
            } else {
                rl_ex_point.setVisibility(View.GONE);
            }
            // The factor badge shows only above 1.0. It is printed with one decimal under
            // Locale.US, so the separator is a dot whatever the device locale. Example: 1.5
            // becomes 'x1.5'.
            if (record.currentPointFactor() > 1.0) {
                view_record_factor_ex_point.setVisibility(View.VISIBLE);
                tv_record_factor_ex_point.setText(String.format(Locale.US, "x%.1f", record.currentPointFactor()));
            } else {
                view_record_factor_ex_point.setVisibility(View.GONE);
            }

            // The paid marker is reset on every bind.
            if (record.isPaidContent()) {
                tvVipRecord.setVisibility(View.VISIBLE);
            } else {
                tvVipRecord.setVisibility(View.GONE);
            }
        }
    }
}
