/*
 * Fills a recording row's views from a TransferItem and its resolved Record. It sets the cover or
 * recorder avatar, the duration, a "who sang when" line, counters, the like state, and the
 * privacy, duet and selfie markers. The constructor finds the views once. bind first resets every
 * visibility it later changes, so a reused view carries nothing over. Master records hide all
 * counters and show a different marker.
 */
package app.avatar2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import app.image.CaptionCallback;
import app.util.UserNameSpans;
import app.util.TimeFormatter;
import v9.AppConfig;
import app.model2.Record;
import app.model2.BaseModel;

public class RecordingItemHolder {

    /**
     * True only after the constructor has found every view; bind does nothing before then.
     */
    private boolean bound = false;
    private ViewGroup avatarContainer;
    private TextView duetText;

    private TextView likeCountText;
    private LinearLayout youtubeLayout;
    private ImageView percentLikeImage;
    private LinearLayout likeLayout;
    private TextView percentLikeText;
    private CheckBox likeCheck;
    private TextView durationText;
    private ImageView thumbnail;
    private TextView songNameText;
    private TextView actionText;
    private TextView listenCountText;
    private TextView commentCountText;
    private ImageView privacyImage;
    private ImageView selfieImage;
    ImageView duetIcon;
    public ImageView moreButton;
    private ImageView commentButton;
    private ImageView listenImage;
    UserNameSpans helper;
    View decoIcons;

    public RecordingItemHolder(View view) {
        helper = new UserNameSpans();

        youtubeLayout = view.findViewById(R.id.lnYoutube);
        percentLikeImage = view.findViewById(R.id.imgPecentLike);
        likeLayout = view.findViewById(R.id.lnLike);
        percentLikeText = view.findViewById(R.id.tvPecentLike);
        duetIcon = view.findViewById(R.id.imgIconDuet);
        moreButton = view.findViewById(R.id.imgFMore);
        commentButton = view.findViewById(R.id.imgFComment);
        listenImage = view.findViewById(R.id.imgListen);
        thumbnail = view.findViewById(R.id.imgThumbnail);
        avatarContainer = view.findViewById(R.id.avatarDuetContainer);
        durationText = view.findViewById(R.id.tvDuration);
        songNameText = view.findViewById(R.id.tvsongName);
        actionText = view.findViewById(R.id.tvmeAction);
        listenCountText = view.findViewById(R.id.tvNumListen);
        commentCountText = view.findViewById(R.id.tvNumComment);
        privacyImage = view.findViewById(R.id.imgVideoPrivacy);
        selfieImage = view.findViewById(R.id.imgSelfie);
        duetText = view.findViewById(R.id.tv_duet);
        decoIcons = view.findViewById(R.id.record_deco_icons);
        likeCheck = view.findViewById(R.id.ckFlike);
        likeCountText = view.findViewById(R.id.tvLikeCount);
        // The like checkbox only shows state set by bind; taps on it do nothing.
        likeCheck.setClickable(false);

        bound = true;
    }

    /**
     * Shows the recorder's avatar in place of a cover. The default duet image appears while
     * loading and when loading fails.
     */
    void bindDuetThumb(Record song) {
        avatarContainer.setVisibility(View.GONE);
        thumbnail.setVisibility(View.VISIBLE);

        // The cache signature is the recorder id. Two records by the same recorder therefore share
        // one cached avatar.
        com.bumptech.glide.Glide.with(BaseApplication.getInstance())
                .load(song.recorder.getAvatar())
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform().placeholder(R.mipmap.defaultmp3_duet_ip6)
                        .error(R.mipmap.defaultmp3_duet_ip6)
                        .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(song.recorder.getId()))))
                .into(thumbnail);
    }

    public void bind(TransferItem item) {
        if (!bound) {
            return;
        }

        // Every indicator changed later in this method is reset here first, so a reused view
        // starts from the same state.
        commentCountText.setVisibility(View.VISIBLE);
        listenCountText.setVisibility(View.VISIBLE);
        likeCountText.setVisibility(View.VISIBLE);
        listenImage.setVisibility(View.VISIBLE);
        commentButton.setVisibility(View.VISIBLE);
        likeCheck.setVisibility(View.VISIBLE);
        privacyImage.setImageResource(R.drawable.acc_private3x);
        privacyImage.setVisibility(View.INVISIBLE);
        duetIcon.setVisibility(View.INVISIBLE);
        duetText.setVisibility(View.GONE);

        Record recordItem = item.resolveDetail();

        // songType 2 shows the recorder's avatar instead of the song cover
        if (recordItem.song.songType == 2) {
            bindDuetThumb(recordItem);
        } else {
            avatarContainer.setVisibility(View.GONE);
            thumbnail.setVisibility(View.VISIBLE);
            // showCover delivers a URL through the callback, and the image is loaded into the
            // thumbnail only then.
            recordItem.showCover(new CaptionCallback() {
                @Override
                public void onResult(String url) {
                    com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(url)
                            .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform().placeholder(R.drawable.selrovex_cover))
                            .into(thumbnail);
                }
            }, thumbnail);
        }

        // The record's own duration is used when it is positive; otherwise the song's duration is
        // used.
        if (recordItem.duration > 0) {
            durationText.setText(TimeFormatter.formatDuration(recordItem.duration));
        } else {
            durationText.setText(TimeFormatter.formatDuration(recordItem.song.duration));
        }


        songNameText.setText(item.resolveDetail().name);

        // The text starts with the recorder name. It becomes the you string when the recorder is
        // the current user, then gets " and <featured>" and finally " sang <time ago>". For
        // example, recorder anna with the current user featured reads anna, and, you, sang, then
        // the time-ago text.
        String recorderName = recordItem.recorder.username;

        if (AppConfig.getCurrentProfile().user.getId() ==
                recordItem.recorder.getId()) {

            recorderName = songNameText.getContext().getResources().getString(R.string.you);
        }

        BaseModel feat = recordItem.featUser;
        if (feat != null) {
            if (feat.getId() == AppConfig.getCurrentProfile().user.getId()) {
                recorderName = recorderName + " " + songNameText.getContext().getString(R.string.and) + " " +
                        songNameText.getContext().getString(R.string.you);
            } else {
                recorderName = recorderName + " " + songNameText.getContext().getString(R.string.and) + " " +
                        recordItem.featUser.username;
            }
        }

        recorderName += " " + BaseApplication.getInstance().getResources().getString(R.string.sang) +
                " " + TimeFormatter.timeAgoOrNull(recordItem.audioTime,
                songNameText.getContext());
                actionText.setText(recorderName);
        listenCountText.setText("" + recordItem.playCount);
        commentCountText.setText("" + recordItem.commentCount);
        // The checkbox state comes from item.isActive() and the like count from item.getSize().
        likeCheck.setChecked(item.isActive());
        likeCountText.setText(item.getSize() + "");


        // Records whose security equals Record.publicSecurityLevel show the privacy image. This
        // visibility then decides the duet marker below.
        if(recordItem.security == Record.publicSecurityLevel)
        {
            privacyImage.setVisibility(View.VISIBLE);
        }
        else
        {
            privacyImage.setVisibility(View.GONE);
        }
        // Master records hide every counter, the listen image and the comment button, and show the
        // privacy image with the acc_songca3x1 drawable in any case.
        if (recordItem.isMaster) {
            commentCountText.setVisibility(View.INVISIBLE);
            listenCountText.setVisibility(View.INVISIBLE);
            likeCountText.setVisibility(View.INVISIBLE);
            listenImage.setVisibility(View.INVISIBLE);
            commentButton.setVisibility(View.INVISIBLE);
            likeCheck.setVisibility(View.INVISIBLE);

            privacyImage.setVisibility(View.VISIBLE);
            privacyImage.setImageResource(R.drawable.acc_songca3x1);
            this.duetIcon.setVisibility(View.GONE);
        } else if (privacyImage.getVisibility() == View.VISIBLE) {
            privacyImage.setImageResource(R.drawable.acc_private3x);

            this.duetIcon.setVisibility(recordItem.featUser == null ? View.GONE :
                    View.VISIBLE);
        } else {
            if (recordItem.featUser != null) {
                duetText.setVisibility(View.VISIBLE);
            }

            this.duetIcon.setVisibility(View.GONE);
        }

        if (recordItem.selfieUrl != null) {
            this.selfieImage.setVisibility(View.VISIBLE);
        } else {
            this.selfieImage.setVisibility(View.GONE);
        }

        // The icon row is remeasured because several of its children may have just changed between
        // visible, invisible and gone.
        decoIcons.requestLayout();
    }
}
