/*
 * Fills a feed row for a recorded performance (a Record) and the Activity2 that produced it. The
 * constructor looks up every view once and turns off clicks on the like checkbox. bind first
 * resets counters, privacy and duet icons to a default state because holders are reused. If the
 * item has no Record it blanks the row and stops. Otherwise it fills the cover, duration, song
 * name, an action line of singer names, verb and time, the counts, and the privacy, duet and
 * selfie icons. The privacy icon's visibility set from the security level decides which later icon
 * branch runs.
 */
package app.feed2;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.CircleLoadingView;

import app.avatar2.TransferItem;
import app.model2.Activity2;
import app.model2.Record;
import v9.AppConfig;
import app.util.TextHelper;
import app.util.TimeFormatter;
import app.util.UserNameSpans;

public class FeedItemHolder extends RecyclerView.ViewHolder {
    Context context;
    public LinearLayout recordLayout;
    public ImageView commentButton;
    public ImageView moreButton;
    ImageView duetIcon;
    UserNameSpans textHelper;
    private ImageView thumbnail;
    private CircleLoadingView uploadingView;
    private TextView songNameText;
    private TextView actionText;
    private TextView durationText;
    private TextView listenCountText;
    private TextView commentCountText;
    private TextView likeCount;
    private ImageView privacyIcon;
    private ImageView selfieIcon;
    private LinearLayout youtubeLayout;
    private LinearLayout likeLayout;
    private ImageView likePercentIcon;
    private TextView likePercentText;
    private ImageView listenIcon;
    private CheckBox likeCheckBox;
    private Handler handler;
    private boolean bound = false;
    private int lastState = 0;

    public FeedItemHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();
        handler = new Handler();
        textHelper = new UserNameSpans();

        likeCount = itemView.findViewById(R.id.tvLikeCount);
        youtubeLayout = itemView.findViewById(R.id.lnYoutube);
        likeLayout = itemView.findViewById(R.id.lnLike);
        likePercentIcon = itemView.findViewById(R.id.imgPecentLike);
        likePercentText = itemView.findViewById(R.id.tvPecentLike);
        duetIcon = itemView.findViewById(R.id.imgIconDuet);
        recordLayout = itemView.findViewById(R.id.lnRecord);
        uploadingView = itemView.findViewById(R.id.uploading);
        moreButton = itemView.findViewById(R.id.imgFMore);
        commentButton = itemView.findViewById(R.id.imgFComment);
        listenIcon = itemView.findViewById(R.id.imgListen);
        thumbnail = itemView.findViewById(R.id.imgThumbnail);
        durationText = itemView.findViewById(R.id.tvDuration);
        songNameText = itemView.findViewById(R.id.tvsongName);
        actionText = itemView.findViewById(R.id.tvmeAction);
        listenCountText = itemView.findViewById(R.id.tvNumListen);
        commentCountText = itemView.findViewById(R.id.tvNumComment);
        privacyIcon = itemView.findViewById(R.id.imgVideoPrivacy);
        selfieIcon = itemView.findViewById(R.id.imgSelfie);
        likeCheckBox = itemView.findViewById(R.id.ckFlike);

        // The checkbox only displays state; its checked value comes from item.isActive() in bind,
        // never from a tap.
        likeCheckBox.setClickable(false);
        bound = true;
    }

    public void bind(TransferItem item) {
        if (!bound) return;

        // Reset to the defaults first, because a master recording bound earlier may have hidden
        // these views on this reused holder.
        commentCountText.setVisibility(View.VISIBLE);
        listenCountText.setVisibility(View.VISIBLE);
        likeCount.setVisibility(View.VISIBLE);
        listenIcon.setVisibility(View.VISIBLE);
        commentButton.setVisibility(View.VISIBLE);
        likeCheckBox.setVisibility(View.VISIBLE);

        privacyIcon.setImageResource(R.drawable.acc_private3x);
        privacyIcon.setVisibility(View.INVISIBLE);
        duetIcon.setVisibility(View.INVISIBLE);
        lastState = 0;

        // When there is no performance detail the row is cleared so that nothing from an earlier
        // bind stays on it.
        if (item.resolveDetail() == null) {
            // Clearing cancels any pending Glide load into the thumbnail, so an earlier request
            // cannot replace the default cover after it is set.
            com.bumptech.glide.Glide.with(BaseApplication.getInstance()).clear(thumbnail);
            thumbnail.setImageResource(R.drawable.song_cover_default3x);
            durationText.setText("");
            songNameText.setText("");
            actionText.setText("");
            listenCountText.setText("");
            commentCountText.setText("");
            likeCount.setText("");
            likeCheckBox.setChecked(false);
            selfieIcon.setVisibility(View.GONE);
            return;
        }

        Record performance = item.resolveDetail();
        Activity2 activity = item.getFile();

        // The song cover is loaded centre-cropped, with the default cover as placeholder while it
        // loads.
        com.bumptech.glide.Glide.with(BaseApplication.getInstance())
                .load(performance.song.getThumbnail())
                .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()
                        .placeholder(R.drawable.song_cover_default3x))
                .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                .into(thumbnail);

        //Duration
        if (performance.duration > 0) {
            // A duration of zero or less on the performance falls back to the song's own duration.
            durationText.setText(TimeFormatter.formatDuration(performance.duration));
        } else {
            durationText.setText(TimeFormatter.formatDuration(performance.song.duration));
        }

        songNameText.setText(performance.name);

        //Action & Time
        String justnowStr = context.getResources().getString(R.string.just_now);
        String yesterdayStr = context.getResources().getString(R.string.yesterday);
        String timeEnd = TimeFormatter.timeAgo(activity.time, BaseApplication.getInstance());
        String performAcction;
        String strAtion = TextHelper.actionVerb(activity, true);

        String nameSinger;
        // The viewer sees the localized "you" instead of their own username.
        if (activity.user.getId() == AppConfig.getCurrentProfile().user.getId())
            nameSinger = context.getResources().getString(R.string.you);
        else nameSinger = activity.user.username;

        // For activity types 22 and 10 with a featured user, a second singer is added. If the
        // featured user is the actor, the recorder's name follows. Otherwise the featured user's
        // name follows, so actor "ann" with featured "bob" gives "ann and bob" with the localized
        // "and".
        if (performance.featUser != null && (activity.type == 22 || activity.type == 10)) {
            if (performance.featUser.getId() == activity.user.getId()) {
                nameSinger = nameSinger + " " + context.getString(R.string.and) + " " + performance.recorder.username;
            } else {
                nameSinger = nameSinger + " " + context.getString(R.string.and) + " " + performance.featUser.username;
            }
        }

        // Type 21 overrides any name built above with "you" and appends the actor's username and a
        // space after the verb.
        if (activity.type == 21) {
            nameSinger = context.getString(R.string.you);
            strAtion = strAtion + activity.user.username + " ";
        }

        // No separators are added here, so any spacing between name, verb and time must already be
        // in those strings.
        performAcction = nameSinger + strAtion + timeEnd;
        UserNameSpans.setHourIconText(actionText, performAcction);


        listenCountText.setText(performance.playCount + "");
        commentCountText.setText(performance.commentCount + "");
        // The check state comes from isActive and the like count from getSize.
        likeCheckBox.setChecked(item.isActive());
        likeCount.setText(item.getSize() + "");

        // The public security level makes the icon visible and any other level hides it. The
        // branches below test this visibility, so this step must come first.
        if (performance.security == Record.publicSecurityLevel) {
            privacyIcon.setVisibility(View.VISIBLE);
        } else {
            privacyIcon.setVisibility(View.GONE);
        }

        //Status of this media feed
        if (performance.isMaster) {
            // Hide inactive functions
            commentCountText.setVisibility(View.INVISIBLE);
            listenCountText.setVisibility(View.INVISIBLE);
            likeCount.setVisibility(View.INVISIBLE);
            listenIcon.setVisibility(View.INVISIBLE);
            commentButton.setVisibility(View.INVISIBLE);
            likeCheckBox.setVisibility(View.INVISIBLE);

            // A master recording always shows the icon with the acc_songca3x1 image and hides the
            // duet icon, whatever its security level.
            privacyIcon.setVisibility(View.VISIBLE);
            privacyIcon.setImageResource(R.drawable.acc_songca3x1);
            duetIcon.setVisibility(View.GONE);
        } else if (privacyIcon.getVisibility() == View.VISIBLE) {
            // Public, not master: the icon shows the private image, and the duet icon appears only
            // when there is a featured user.
            privacyIcon.setImageResource(R.drawable.acc_private3x);
            duetIcon.setVisibility(performance.featUser == null ? View.GONE : View.VISIBLE);
        } else {
            // Not public and not master: a featured user makes the icon visible with the
            // acc_songca3x image; without one it stays gone from the security step.
            if (performance.featUser != null) {
                privacyIcon.setVisibility(View.VISIBLE);
                privacyIcon.setImageResource(R.drawable.acc_songca3x);
            }
            duetIcon.setVisibility(View.GONE);
        }

        // The selfie icon shows exactly when the performance has a selfie URL.
        if (performance.selfieUrl != null) {
            selfieIcon.setVisibility(View.VISIBLE);
        } else {
            selfieIcon.setVisibility(View.GONE);
        }
    }

}
