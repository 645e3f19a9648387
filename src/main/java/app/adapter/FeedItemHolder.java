/*
 * Holds the views of one feed row and fills them from a TransferItem. The constructor finds every
 * view once, reads the theme's default avatar, and sizes the cover frame to a 16:9 box the width
 * of the screen minus 20dp. It also derives a selfie thumbnail size from that box. bind then
 * resolves the item's Record and builds a clickable title of the form "recorder [label] and duet
 * [label] sang <time ago>" through UserNameSpans. It loads avatars, the cover and the selfie
 * thumbnail, and sets the counts, caption, like state and badges. Every visibility is set on both
 * branches except the duet avatar, so a reused holder does not keep state from an earlier record.
 */
package app.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import app.system.AppUtils;

import app.util.TimeFormatter;
import app.util.UserNameSpans;
import app.util.ViewUtils;

import java.util.Locale;

import com.bumptech.glide.request.RequestOptions;

import app.model2.Record;
import app.model2.UserProfile;

import com.bumptech.glide.Glide;

import app.avatar2.AvatarBinder;
import app.avatar2.TransferItem;

import v9.AppConfig;

import app.image.CaptionCallback;

public class FeedItemHolder {
    AvatarImage avatar;
    View avatar2Frame;
    /**
     * Set true in the constructor once the views have been looked up; bind stores the item but
     * returns before touching any view while this is false.
     */
    boolean bound = false;
    FrameLayout coverFrame;
    Context context;
    TextView notifyTitleView = null;
    UserNameSpans textHelper;
    TextView usernameView;
    TextView recordNameView;
    TextView scoreView;
    TextView listenCountView;
    TextView commentCountView;
    TextView captionView;
    ImageView moreButton;
    ImageView commentIcon;
    ImageView coverImage;
    ImageView cameraIcon;
    ImageView thumbnail;
    ImageView thumbnail2;
    ImageView avatar2;
    CheckBox likeCheckBox;
    private TextView likeCountView;
    /**
     * Last item passed to bind, stored even when the views are not bound.
     */
    TransferItem item;
    private Drawable defaultAvatar;
    /**
     * Edge length in pixels of a square solo selfie thumbnail and height of a duet one: two fifths
     * of the cover frame height.
     */
    int avatarSize;
    LinearLayout headerLayout;
    LinearLayout actionLayout;

    RelativeLayout exPointLayout;
    TextView exPointView;
    TextView vipRecordView;
    View factorExPointLayout;
    TextView factorExPointView;

    View userLevelCircle;

    public FeedItemHolder(View view, Context context) {
        this.context = context;
        // Resolves the theme attribute ava_default into a drawable, then recycles the TypedArray
        // as the platform requires after reading it.
        int[] attrs = new int[] { R.attr.ava_default };
        TypedArray ta = context.obtainStyledAttributes(attrs);
        defaultAvatar = ta.getDrawable(0);
        ta.recycle();

        textHelper = new UserNameSpans();

        coverFrame = view.findViewById(R.id.frCoverFeed);
        thumbnail = view.findViewById(R.id.imgSelfieThumb);
        thumbnail2 = view.findViewById(R.id.imgSelfieThumb2);
        cameraIcon = view.findViewById(R.id.imgCameraIcon);
        likeCountView = view.findViewById(R.id.tvLikeCount);

        headerLayout = view.findViewById(R.id.lnHeader);
        actionLayout = view.findViewById(R.id.lnFAction);
        usernameView = view.findViewById(R.id.tvFUsernameaction);
        notifyTitleView = view.findViewById(R.id.tvNotifyTitle);
        recordNameView = view.findViewById(R.id.tvFNamerecord);
        scoreView = view.findViewById(R.id.tvScore);
        listenCountView = view.findViewById(R.id.tvFNumListen);
        commentCountView = view.findViewById(R.id.tvFNumcomment);
        captionView = view.findViewById(R.id.tvFCaptionrecord);
        moreButton = view.findViewById(R.id.imgFMore);
        commentIcon = view.findViewById(R.id.imgFComment);
        coverImage = view.findViewById(R.id.imgFThumbnailrecord);
        avatar = view.findViewById(R.id.imgFAvatar);
        avatar2 = view.findViewById(R.id.imgFAvatar2);
        avatar2Frame = view.findViewById(R.id.avatar2Frame);
        likeCheckBox = view.findViewById(R.id.ckFlike);

        bound = true;

        // Example: a 1080px-wide screen at density 3 gives 20dp = 60px, width 1020, height
        // 1020*9/16 = 573 (integer division), avatarSize 573*2/5 = 229.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displaymetrics);

        float leftPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displaymetrics);
        int width = (int) (displaymetrics.widthPixels - leftPadding);
        int height = width * 9 / 16;
        avatarSize = height * 2 / 5;

        // LinearLayout params, so the cover frame is expected to sit inside a LinearLayout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        coverFrame.setLayoutParams(layoutParams);

        exPointLayout = view.findViewById(R.id.rl_ex_point);
        exPointView = view.findViewById(R.id.tv_ex_point);
        vipRecordView = view.findViewById(R.id.tv_vip_record);
        factorExPointLayout = view.findViewById(R.id.view_record_factor_ex_point);
        factorExPointView = view.findViewById(R.id.tv_record_factor_ex_point);

        userLevelCircle = view.findViewById(R.id.view_user_level_circle);

    }

    public void bind(TransferItem item, final UserNameSpans.UserSelectListener listener) {
        this.item = item;
        if (!bound) {
            return;
        }
        // Hidden on every bind; nothing below shows it again.
        this.actionLayout.setVisibility(View.GONE);
        final Record record = item.resolveDetail();
        UserProfile recorder = record.recorder;
        String title;

        // "N/A" when the recorder has no username, the localized "you" string when the recorder is
        // the signed-in user, otherwise the username.
        if (recorder.username == null) title = "N/A";
        else if (recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
            title = context.getResources().getString(R.string.you);
        } else {
            title = record.recorder.username;
        }

        // Only other users get their label appended after the name; the signed-in user's "you"
        // stands alone.
        if(record.recorder.getId() != AppConfig.getCurrentProfile().user.getId())
            title += " " + UserNameSpans.getUserLabel(record.recorder);

        // End of the recorder part, label included; used as the span end for the recorder when the
        // title also names a duet partner.
        int userEnd = title.length();

        // Hidden first so that a row rebound to a solo record loses the partner avatar shown for
        // an earlier duet.
        avatar2Frame.setVisibility(View.GONE);


        record.recorder.getFameStarRes();


        if (record.featUser != null) avatar2Frame.setVisibility(View.VISIBLE);
        final UserProfile duet = record.featUser;

        // For a duet, loads the partner's avatar thumbnail and tints the level ring from the
        // partner's experience level; the click is only wired when a listener was given.
        if (duet != null) {
            AvatarBinder.Companion.loadAvatar(duet.getAvatarThumb(), avatar2);
            avatar2.setVisibility(View.VISIBLE);
            if(listener != null) {
                avatar2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onUserClick(record.featUser);
                    }
                });
            }
            userLevelCircle.setBackgroundResource(ViewUtils.getVipBorderDrawable(duet.getExpLevel(), 0));
        }
        avatar.setMsAccount(record.recorder);
        avatar.loadAvatar();

        // The cover URL arrives through a callback; Glide loads it center-cropped with the default
        // song cover as placeholder, tied to the application rather than to an activity.
        record.showCover(new CaptionCallback() {
            @Override
            public void onResult(String url) {
                Glide.with(BaseApplication.getInstance()).load(url).apply(RequestOptions.centerCropTransform().placeholder(R.drawable.song_cover_default3x)).into(coverImage);
            }
        }, coverImage);

        // A selfie goes into one of two slots: in a duet, thumbnail2 at avatarSize tall and about
        // 4:3 wide (229 tall gives 229*1.3334 = 305 wide); solo, thumbnail as an avatarSize
        // square. The unused slot is hidden.
        if (record.selfieThumbnail != null) {
            this.cameraIcon.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams lp;
            ImageView selfieThumbnailView;
            if (record.hasFeatUser()) {
                selfieThumbnailView = thumbnail2;
                this.thumbnail.setVisibility(View.GONE);
                lp = (FrameLayout.LayoutParams) thumbnail2.getLayoutParams();
                lp.height = avatarSize;
                lp.width = (int) (avatarSize * 1.3334f);
            } else {
                selfieThumbnailView = thumbnail;
                this.thumbnail2.setVisibility(View.GONE);
                lp = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
                lp.height = lp.width = avatarSize;
            }

            // The params object was taken from the view and changed in place; setting it back
            // makes the view lay out again at the new size.
            selfieThumbnailView.setLayoutParams(lp);
            selfieThumbnailView.setVisibility(View.VISIBLE);
            if (selfieThumbnailView == thumbnail) thumbnail.setLayoutParams(lp);
            Glide.with(BaseApplication.getInstance()).load(record.selfieThumbnail).apply(RequestOptions.centerCropTransform()).into(selfieThumbnailView);
        } else {
            this.cameraIcon.setVisibility(View.GONE);
            this.thumbnail.setVisibility(View.GONE);
            this.thumbnail2.setVisibility(View.GONE);
        }

        // In a duet the title grows to "<recorder> [label] <and> <partner> [label]"; duetStart is
        // the last place the partner's name occurs and duetLength its length, so with "Ann [L] and
        // Bob [L]" the second span covers "Bob".
        final UserProfile recorderCopy = record.recorder;
        int duetStart = 0, duetLength = 0;
        final UserProfile duetCopy;
        if (record.featUser != null) {
            title += " " + context.getString(R.string.and) + " " + record.featUser.username;
            title += " " + UserNameSpans.getUserLabel(record.featUser);
            duetStart = title.lastIndexOf(record.featUser.username);
            duetLength = record.featUser.username.length();
            duetCopy = record.featUser;
        } else {
            duetCopy = null;
        }

        // Adds the localized "sang" and a relative time after the names; the spans cover only the
        // name parts, so this tail is plain text.
        String fullTitle = title + " " + BaseApplication.getInstance().getResources().getString(R.string.sang) + " " + TimeFormatter.timeAgo(record.audioTime, BaseApplication.getInstance()) + "  ";

        if (duetCopy != null) {
            // Two clickable spans: recorder from 0 to userEnd and partner from duetStart for
            // duetLength characters.
            textHelper.setDuetNamesAt(this.notifyTitleView, recorderCopy, 0, userEnd, duetCopy, duetStart, duetLength, fullTitle, listener);
        } else {
            // Single span over the whole name part, label included, ending at title.length().
            textHelper.setUserName(recorderCopy, this.notifyTitleView, false, title.length(), fullTitle, listener);
        }

        recordNameView.setText(record.name);
        // scoreView may be absent from the layout; the score shows only for a positive point
        // value, e.g. 85 gives "85 <score text>".
        if (this.scoreView != null && record.point > 0) {
            String score = record.point + " " + context.getResources().getString(R.string.text_score);
            this.scoreView.setText(score);
            this.scoreView.setVisibility(View.VISIBLE);
        } else if (this.scoreView != null) {
            this.scoreView.setVisibility(View.GONE);
        }
        // Numbers are turned into strings first, since TextView.setText(int) would treat them as
        // resource ids.
        listenCountView.setText("" + record.playCount);
        commentCountView.setText("" + record.commentCount);
        // The caption is compared by its string form; an empty caption hides the view instead of
        // leaving a blank line.
        if(record.caption.toString().equals("")){
            captionView.setVisibility(View.GONE);
        }else {
            captionView.setVisibility(View.VISIBLE);
            captionView.setText(record.caption);
        }

        // Like count and checked state come from the item; the item is also stored as the checkbox
        // tag so it can be read back from the view.
        this.likeCountView.setText("" + item.getSize());
        this.likeCheckBox.setChecked(item.isActive());
        this.likeCheckBox.setTag(item);

        // Experience points show only when positive, formatted by AppUtils.formatSize.
        if (record.exPoint > 0) {
            exPointLayout.setVisibility(View.VISIBLE);
            exPointView.setText(AppUtils.formatSize(record.exPoint));
        }else {
            exPointLayout.setVisibility(View.GONE);
        }

        // A multiplier shows only above 1.0, with one decimal and Locale.US so the separator is
        // always a dot: 1.5 becomes "x1.5".
        if (record.currentPointFactor() > 1.0d) {
            factorExPointLayout.setVisibility(View.VISIBLE);
            factorExPointView.setText(String.format(Locale.US,"x%.1f",record.currentPointFactor()));
        }else {
            factorExPointLayout.setVisibility(View.GONE);
        }

        // Paid content gets the VIP badge; all other records hide it.
        if (record.isPaidContent()){
            vipRecordView.setVisibility(View.VISIBLE);
        }else {
            vipRecordView.setVisibility(View.GONE);
        }

    }
}
