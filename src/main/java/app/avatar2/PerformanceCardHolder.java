/*
 * Shows one song as a list card: cover, duration, title, artist, listen count and a VIP label.
 * Flagged items add a like-percentage badge. The constructor looks up every child view once. bind
 * can then be called again and again as the holder is reused for other items. Views that are
 * shared with recording cards but unused here are hidden on each bind.
 */
package app.avatar2;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.CircleLoadingView;

import app.util.TimeFormatter;
import app.util.UserNameSpans;
import app.system.AppUtils;
import app.model2.Song;
import app.selrovex.ListItem;
import app.util2.AppHelper;

public class PerformanceCardHolder {

    Context context;
    /**
     * Set only at the end of the constructor; bind does nothing until it is true.
     */
    private boolean initialized = false;
    private CircleLoadingView uploadingView;
    private int state = 0;
    private ImageView thumbnail;
    private TextView  durationText;
    private TextView songNameText;
    private TextView actionText;
    private TextView listenCountText;
    private TextView commentCountText;
    private ImageView privacyImage;
    private ImageView selfieImage;
    UserNameSpans helper;
    ImageView duetIcon;
    public ImageView moreButton;
    public ImageView commentButton;
    public LinearLayout recordLayout;
    private LinearLayout youtubeLayout;
    private LinearLayout likeLayout;
    private ImageView percentLikeImage;
    private TextView percentLikeText;
    private TextView likeCountText;
    private CheckBox likeCheck;
    private ImageView listenImage;
    public TextView vipText;
    private Handler handler;
    FrameLayout singContainer;

    /**
     * Looks up all child views once, so that bind can update them on each reuse without searching
     * again.
     */
    public PerformanceCardHolder(View view) {
        context = view.getContext();
        handler = new Handler();
        helper = new UserNameSpans();
        likeCountText = view.findViewById(R.id.tvLikeCount);

        youtubeLayout = view.findViewById(R.id.lnYoutube);
        likeLayout = view.findViewById(R.id.lnLike);
        percentLikeImage = view.findViewById(R.id.imgPecentLike);
        percentLikeText = view.findViewById(R.id.tvPecentLike);

        duetIcon = view.findViewById(R.id.imgIconDuet);
        recordLayout = view.findViewById(R.id.lnRecord);
        uploadingView = view.findViewById(R.id.uploading);
        moreButton = view.findViewById(R.id.imgFMore);
        commentButton = view.findViewById(R.id.imgFComment);
        listenImage = view.findViewById(R.id.imgListen);
        thumbnail = view.findViewById(R.id.imgThumbnail);
       durationText = view.findViewById(R.id.tvDuration);
        songNameText = view.findViewById(R.id.tvsongName);
        actionText = view.findViewById(R.id.tvmeAction);
        listenCountText = view.findViewById(R.id.tvNumListen);
        commentCountText = view.findViewById(R.id.tvNumComment);
        privacyImage = view.findViewById(R.id.imgVideoPrivacy);
        selfieImage = view.findViewById(R.id.imgSelfie);
        vipText = view.findViewById(R.id.tv_vip_semi);
        likeCheck = view.findViewById(R.id.ckFlike);
        // The like checkbox only shows state; taps on it do nothing.
        likeCheck.setClickable(false);
        singContainer = view.findViewById(R.id.fl_sing);
        initialized = true;
    }
    public  void bind (ListItem listItem) {


       if (!initialized) return;

        Song song = listItem.getSong();
        // Like, comment and more controls are hidden and the sing area is shown on every bind,
        // because a reused view may have been set up differently.
        likeLayout.setVisibility(View.GONE);
        commentButton.setVisibility(View.GONE);
        commentCountText.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        singContainer.setVisibility(View.VISIBLE);
        // Flagged items show the like-percentage badge and a play icon; others hide the badge and
        // show a sing icon.
        if(listItem.isFlagged())
        {
            youtubeLayout.setVisibility(View.VISIBLE);
            long percent =0;
            try{
                // The percentage is likes divided by likes plus bitrate. For example, 30 and 10
                // give 3000 / 40 = 75. When both are 0, the long division throws
                // ArithmeticException, which is caught, and percent stays 0.
                percent = 100L * song.likes / ((long) song.likes + song.bitrate);
            }catch (Exception ex){
                percent =0;
            }
            // Below 50 percent, the unlike image is shown; 50 and above shows the like image.
            if(percent < 50)
            {
                percentLikeImage.setImageResource(R.drawable.btn_youtube_unlike3x);
            }else
            {
                percentLikeImage.setImageResource(R.drawable.btn_youtube_like3x);
            }
            percentLikeText.setText(percent +"%");
            listenImage.setImageResource(R.drawable.btn_play3x);
        }else
        {
            youtubeLayout.setVisibility(View.GONE);
            listenImage.setImageResource(R.drawable.btn_sing3x);
        }

        String imagePath = song.getThumbnail();
       // The cache signature is built from the sanitized path, so a different path loads a fresh
       // image instead of reusing a cached one.
       com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(imagePath)
               .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
               .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform().placeholder(R.drawable.selrovex_cover)
                       .signature(new com.bumptech.glide.signature.ObjectKey(AppHelper.sanitizeFileName(imagePath))))
                .into(thumbnail);


            durationText.setText(TimeFormatter.formatDuration(song.duration));


        songNameText.setText(song.name);

        // The artist text is cleared when there is no artist, so a reused card does not keep the
        // previous song's artist.
        if (song.artist == null) {
            actionText.setText("");
        } else {
            actionText.setText(song.artist.name);
        }

        // The record count is shown when it is above 0. Otherwise the play count is shown.
        long numberListen = song.records;
        if (numberListen > 0) {
            listenCountText.setText(AppUtils.formatSize(numberListen));
        } else {
            listenCountText.setText(AppUtils.formatSize(song.plays));
        }
        if (song.isPaid()) {
            vipText.setVisibility(View.VISIBLE);
        } else {
            vipText.setVisibility(View.GONE);
        }




    }

}
