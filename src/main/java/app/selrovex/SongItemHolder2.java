/*
 * Binds one Record to a selrovex row. The constructor reads the default avatar drawable from the
 * theme attribute, looks up the child views and puts the five duet avatar views in a list in
 * layout order. bind then sets the cover through the record's showCover callback, the duration
 * with a fallback to the song's length, the artist, a title line whose leading user label is
 * handed to UserNameSpans, and the privacy, selfie, VIP, invite and join-area views. Every
 * visibility is set one way or the other on each call, so binding a new Record overwrites what the
 * previous one left.
 */
package app.selrovex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import app.image.CaptionCallback;
import app.model2.EffectInfo;
import app.model2.Record;
import app.model2.Song;
import v9.AppConfig;
import app.util.TimeFormatter;
import app.util.UserNameSpans;
import app.util2.AppHelper;

import java.util.ArrayList;

/**
 * Holds one selrovex row: looks up the child views once in the constructor, and bind() fills them
 * from a Record.
 */
public class SongItemHolder2 {

    public View itemView;
    public AvatarImage avatarView;
    public TextView vipView;
    public TextView inviteView;
    TextView titleView;
    public View moreView;
    private ImageView thumbnailView;
    private ImageView privacyView;
    private ImageView selfieView;
    private TextView durationView;
    private TextView songNameView;
    private TextView actionView;
    private LinearLayout dividerView;
    private UserNameSpans sheetHelper;
    private LinearLayout joinTextLayout;
    private LinearLayout joinImageLayout;
    private TextView joinTextView;
    ImageView duetImage1;
    ImageView duetImage2;
    ImageView duetImage3;
    ImageView duetImage4;
    ImageView duetImage5;
    Context context;
    //view show duet
    private ArrayList<ImageView> duetAvatars = new ArrayList<>();
    private TextView moreCountView;

    private Drawable defaultAvatar;
    /**
     * Upper bound on the featured-user avatars shown; any featured users beyond it are reflected
     * only in the "+n" counter.
     */
    private final int maxAvatars        = 5;

    /**
     * Set only at the end of the constructor; bind does nothing while it is false.
     */
    private boolean bound = false;
    /**
     * Recomputed on every bind by comparing the recorder's id with the current user's id, and then
     * used to pick the invite text.
     */
    private boolean ownSong = false;

    public SongItemHolder2(View view) {
        itemView = view;
        context = itemView.getContext();
        final int[] attrs = new int[]{R.attr.ava_default};
        // The theme attribute is resolved once per holder; the TypedArray must be recycled after
        // its drawable is read.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs);
        defaultAvatar = styledAttributes.getDrawable(0);
        styledAttributes.recycle();


        avatarView = view.findViewById(R.id.imgFAvatar);

        titleView = view.findViewById(R.id.tvNotifyTitle);
        moreView = view.findViewById(R.id.imgFMore);
        thumbnailView = view.findViewById(R.id.imgThumbnail);
        privacyView = view.findViewById(R.id.imgVideoPrivacy);
        selfieView = view.findViewById(R.id.imgSelfie);
        durationView = view.findViewById(R.id.tvDuration);
        songNameView = view.findViewById(R.id.tvsongName);
        actionView = view.findViewById(R.id.tvmeAction);
        inviteView = view.findViewById(R.id.tv_invite);
        vipView = view.findViewById(R.id.tv_vip_semi);
        dividerView = view.findViewById(R.id.divider);
        sheetHelper = new UserNameSpans();

        joinTextLayout = view.findViewById(R.id.join_text_view);
        joinImageLayout = view.findViewById(R.id.join_image_view);
        joinTextView  = view.findViewById(R.id.tv_people_join_with);
        duetImage1 = view.findViewById(R.id.img_duet1);
        duetImage2 = view.findViewById(R.id.img_duet2);
        duetImage3 = view.findViewById(R.id.img_duet3);
        duetImage4 = view.findViewById(R.id.img_duet4);
        duetImage5 = view.findViewById(R.id.img_duet5);
        moreCountView = view.findViewById(R.id.tv_more_people);

        duetAvatars.add(duetImage1);
        duetAvatars.add(duetImage2);
        duetAvatars.add(duetImage3);
        duetAvatars.add(duetImage4);
        duetAvatars.add(duetImage5);
        bound = true;
    }

    public void bind(Record performance, UserNameSpans.UserSelectListener sheetSelectListener) {
        if (bound) {
            Song song = performance.song;
            // The account has to be set before loadAvatar so that it loads this recorder's
            // picture.
            avatarView.setMsAccount(performance.recorder);
            avatarView.loadAvatar();

            //====================HANDLE THUMBNAIL==================
            performance.showCover(new CaptionCallback() {
                @Override
                public void onResult(String coverUrl) {
                    // The cache signature is derived from the URL itself, so different cover URLs
                    // never share a cached image.
                    Glide.with(BaseApplication.getInstance()).load(coverUrl)
                            .apply(RequestOptions.centerCropTransform()
                                    .placeholder(R.drawable.selrovex_cover)
                                    .signature(new ObjectKey(AppHelper.sanitizeFileName(coverUrl))))
                            .into(thumbnailView);
                }
            }, thumbnailView);

            //===================HANDLE DURATION====================

            double duration = performance.duration;
            // The record's own duration wins when positive; zero or less falls back to the song's
            // duration.
            if (duration > 0) {
                durationView.setText(TimeFormatter.formatDuration(duration));
            } else {
                durationView.setText(TimeFormatter.formatDuration(performance.song.duration));
            }

            //===================HANDLE SONG NAME =====================
            songNameView.setText(performance.name);

            //====================HANDLE ACTION======================
            EffectInfo singer = song.artist;
            if (singer != null) {
                actionView.setText(singer.name);
            } else {
                actionView.setText("");
            }

            ////////////// HANDLE NOTIFY TITLE ///////////////////

            String sangText = BaseApplication.getInstance().getResources().getString(R.string.sang_part_1);

            String notifyFullString = null;
            String usernameString = performance.recorder.username;
            String labelString;
            // A match with the current user shows the "you" string instead of the name and marks
            // the row as the user's own.
            if (AppConfig.getCurrentProfile().user.getId() == performance.recorder.getId()) {
                labelString = this.songNameView.getContext().getResources().getString(R.string.you);
                ownSong = true;
            } else {
                ownSong = false;
                labelString = usernameString + " " + UserNameSpans.getUserLabel(performance.recorder);
            }

            // Built as label, "sang" text and relative time, with single spaces between them, so
            // the label is always a prefix of the full string.
            notifyFullString = labelString + " " + sangText + " " + TimeFormatter.timeAgoOrNull(performance.audioTime, this.songNameView.getContext());

            // set only name with color
            sheetHelper.setUserName(performance.recorder, titleView, false, labelString.length(), notifyFullString, sheetSelectListener);

            ////////////// END HANDLE NOTIFY TITLE ///////////////

            if (performance.security == Record.publicSecurityLevel) {
                privacyView.setVisibility(View.VISIBLE);
            } else {
                privacyView.setVisibility(View.GONE);
            }

            if(performance.selfieUrl!= null){
                selfieView.setVisibility(View.VISIBLE);
            }else {
                selfieView.setVisibility(View.GONE);
            }

            // A null list shows the play-count text; a non-null list, even an empty one, switches
            // to the avatar area.
            if (performance.featUsers == null) {
                joinTextLayout.setVisibility(View.VISIBLE);
                joinImageLayout.setVisibility(View.GONE);
                joinTextView.setText(performance.playCount + " " + context.getString(R.string.sang_0_people));
            } else {
                joinTextLayout.setVisibility(View.GONE);
                joinImageLayout.setVisibility(View.VISIBLE);
                // Example: 8 featured users fill all 5 slots; with 3 users, slots 0 to 2 load
                // avatars and slots 3 and 4 are hidden by the next loop.
                final int count = Math.min(maxAvatars, performance.featUsers.size());
                for (int i = 0; i < count; i++) {
                    Glide.with(BaseApplication.getInstance()).load(performance.featUsers.get(i).getAvatar())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(RequestOptions.circleCropTransform()
                                    .placeholder(defaultAvatar)
                                    .error(defaultAvatar)
                                    .signature(new ObjectKey(String.valueOf(performance.recorder.avatarVersion))))
                            .into(duetAvatars.get(i));
                    duetAvatars.get(i).setVisibility(View.VISIBLE);
                }

                // Slots left over from an earlier bind with more featured users are hidden here.
                for (int i = count; i < maxAvatars; i++) {
                    duetAvatars.get(i).setVisibility(View.GONE);
                }
                // Example: playCount 12 with 5 avatars shown gives "+7". Zero or less hides the
                // counter.
                long countMore = performance.playCount - count;
                if(countMore <= 0){
                    moreCountView.setVisibility(View.GONE);
                }else {
                    moreCountView.setVisibility(View.VISIBLE);
                    moreCountView.setText("+" + countMore);
                }
            }

            // The user's own record shows the duet-invite text; anyone else's shows the join text.
            if (ownSong) {
                inviteView.setText(context.getString(R.string.sheet_duet_invite));
            } else {
                inviteView.setText(context.getString(R.string.join_semi));
            }

            if (performance.isPaidContent()) {
                vipView.setVisibility(View.VISIBLE);
            } else {
                vipView.setVisibility(View.GONE);
            }

            // Always visible for this row type.
            dividerView.setVisibility(View.VISIBLE);
        }
    }
}
