/*
 * Fills an invitation row for joining a recording. The constructor reads the theme's default
 * avatar, looks up the views and collects the five duet ImageViews in order. bind takes the item's
 * Record and loads the recorder avatar and cover, then sets duration, song, artist and a title
 * with a selectable singer name. It shows either a joined-people count or up to five participant
 * avatars with a "+N" counter. The invite text depends on whether the viewer is the recorder, and
 * a VIP label marks paid content.
 */
package app.feed2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import app.avatar2.TransferItem;
import app.image.CaptionCallback;
import app.model2.Record;
import app.model2.Song;
import v9.AppConfig;
import app.util.TimeFormatter;
import app.util.UserNameSpans;

import java.util.ArrayList;

public class InviteHolder extends RecyclerView.ViewHolder {
    public TextView inviteText;
    public TextView vipText;
    Context context;
    TextView titleText;
    ImageView duet1Image;
    ImageView duet2Image;
    ImageView duet3Image;
    ImageView duet4Image;
    ImageView duet5Image;
    public ImageView moreButton;
    public ImageView pinButton;
    public AvatarImage avatar;
    public LinearLayout joinTextLayout, joinImageLayout;
    private TextView durationText;
    private TextView songNameText;
    private TextView actionText;
    private TextView joinPeopleText;
    private TextView morePeopleText;
    private Drawable defaultAvatar;
    private UserNameSpans textHelper;
    private boolean bound = false;
    private ImageView thumbnail;
    private ImageView privacyIcon, selfieIcon;
    private boolean isSelfDuet = false;
    /**
     * The list order matches indices 0 to 4 used by both avatar loops in bind.
     */
    private ArrayList<ImageView> duetImages = new ArrayList<>();

    /**
     * The avatar loops index duetImages up to this bound, so it must not exceed the five views
     * added in the constructor.
     */
    private final int maxAvatars = 5;

    public InviteHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();

        // The theme's ava_default drawable is resolved once per holder and later serves as
        // placeholder and error image. The TypedArray must be recycled after reading.
        final TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{R.attr.ava_default});
        defaultAvatar = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        avatar = itemView.findViewById(R.id.imgFAvatar);
        titleText = itemView.findViewById(R.id.tvNotifyTitle);
        moreButton = itemView.findViewById(R.id.imgFMore);
        pinButton = itemView.findViewById(R.id.imgFPin);
        thumbnail = itemView.findViewById(R.id.imgThumbnail);

        privacyIcon = itemView.findViewById(R.id.imgVideoPrivacy);
        selfieIcon = itemView.findViewById(R.id.imgSelfie);
        durationText = itemView.findViewById(R.id.tvDuration);
        songNameText = itemView.findViewById(R.id.tvsongName);
        actionText = itemView.findViewById(R.id.tvmeAction);
        inviteText = itemView.findViewById(R.id.tv_invite);
        vipText = itemView.findViewById(R.id.tv_vip_semi);

        textHelper = new UserNameSpans();

        joinTextLayout = itemView.findViewById(R.id.join_text_view);
        joinImageLayout = itemView.findViewById(R.id.join_image_view);

        joinPeopleText = itemView.findViewById(R.id.tv_people_join_with);
        duet1Image = itemView.findViewById(R.id.img_duet1);
        duet2Image = itemView.findViewById(R.id.img_duet2);
        duet3Image = itemView.findViewById(R.id.img_duet3);
        duet4Image = itemView.findViewById(R.id.img_duet4);
        duet5Image = itemView.findViewById(R.id.img_duet5);
        morePeopleText = itemView.findViewById(R.id.tv_more_people);

        duetImages.add(duet1Image);
        duetImages.add(duet2Image);
        duetImages.add(duet3Image);
        duetImages.add(duet4Image);
        duetImages.add(duet5Image);

        bound = true;
    }

    public void bind(TransferItem transferItem, UserNameSpans.UserSelectListener userSelectListener) {
        if (!bound) return;

        // There is no empty-row path here: the Record, its song and its recorder are dereferenced
        // directly, so resolveDetail must return a full Record.
        Record file = transferItem.resolveDetail();
        Song song = file.song;

        // The account is set before loadAvatar so the load uses this row's recorder rather than a
        // reused holder's previous one.
        avatar.setMsAccount(file.recorder);
        avatar.loadAvatar();

        // The cover URL arrives through the callback. selrovex_cover is the placeholder until it
        // loads.
        file.showCover(new CaptionCallback() {
            @Override
            public void onResult(String url) {
                com.bumptech.glide.Glide.with(BaseApplication.getInstance())
                        .load(url)
                        .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform().placeholder(R.drawable.selrovex_cover))
                        .into(thumbnail);
            }
        }, thumbnail);

        // A duration of zero or less falls back to the song's duration.
        if (file.duration > 0) {
            durationText.setText(TimeFormatter.formatDuration(file.duration));
        } else {
            durationText.setText(TimeFormatter.formatDuration(file.song.duration));
        }

        songNameText.setText(transferItem.resolveDetail().name);
        // Without an artist, the text is cleared.
        if (song.artist != null) {
            actionText.setText(song.artist.name);
        } else {
            actionText.setText("");
        }

        String singer = file.recorder.username;
        // When the viewer is the recorder, the name becomes "you" and isSelfDuet is set, which
        // later selects the duet-invite text. Other recorders get a label from getUserLabel after
        // their username.
        if (AppConfig.getCurrentProfile().user.getId() == file.recorder.getId()) {
            singer = songNameText.getContext().getResources().getString(R.string.you);
            isSelfDuet = true;
        } else {
            isSelfDuet = false;
            singer += " " + UserNameSpans.getUserLabel(file.recorder);
        }

        //Pre action
        String actionPre = singer + " " + BaseApplication.getInstance().getResources().getString(R.string.sang_part_1);
        //Suffix action: time
        String actionSuffix = TimeFormatter.timeAgoOrNull(file.audioTime, songNameText.getContext());

        // This local titleText hides the field of the same name, which is why the view is reached
        // through this.titleText below.
        String titleText = actionPre + " " + actionSuffix;

        // singer.length() marks how many leading characters form the selectable name, so an
        // appended user label is counted inside the span.
        textHelper.setUserName(file.recorder, this.titleText, false, singer.length(), titleText, userSelectListener);

        // The privacy icon shows only for the public security level.
        if (file.security == Record.publicSecurityLevel) {
            privacyIcon.setVisibility(View.VISIBLE);
        } else {
            privacyIcon.setVisibility(View.GONE);
        }

        if (file.selfieUrl != null) {
            selfieIcon.setVisibility(View.VISIBLE);
        } else {
            selfieIcon.setVisibility(View.GONE);
        }

        // Join layout
        if (file.featUsers == null) {
            joinTextLayout.setVisibility(View.VISIBLE);
            joinImageLayout.setVisibility(View.GONE);
            joinPeopleText.setText(file.playCount + " " + context.getString(R.string.sang_0_people));
        } else {
            joinTextLayout.setVisibility(View.GONE);
            joinImageLayout.setVisibility(View.VISIBLE);

            // Three participants give maxImage 3: slots 0 to 2 are loaded and slots 3 and 4 are
            // hidden by the next loop.
            int maxImage = Math.min(maxAvatars, file.featUsers.size());

            for (int i = 0; i < maxImage; i++) {
                // Each avatar is circle-cropped with the theme default as placeholder and error
                // image. The cache signature is the recorder's avatarVersion, so a change to it
                // makes Glide reload these images.
                com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(file.featUsers.get(i).getAvatar())
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .apply(
                                com.bumptech.glide.request.RequestOptions
                                        .circleCropTransform()
                                        .placeholder(defaultAvatar)
                                        .error(defaultAvatar)
                                        .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(file.recorder.avatarVersion)))).
                        into(duetImages.get(i));
                duetImages.get(i).setVisibility(View.VISIBLE);
            }

            // Unused slots are hidden explicitly because a reused holder may still show avatars
            // from a row with more participants.
            for (int i = maxImage; i < maxAvatars; i++) {
                duetImages.get(i).setVisibility(View.GONE);
            }
            // The counter is the play count minus the avatars shown. Play count 12 with 5 avatars
            // gives "+7". It is hidden when the difference is zero or less.
            long moreUser = file.playCount - maxImage;
            if (moreUser <= 0) {
                morePeopleText.setVisibility(View.GONE);
            } else {
                morePeopleText.setVisibility(View.VISIBLE);
                morePeopleText.setText("+" + moreUser);
            }
        }

        // isSelfDuet is only set earlier in this same bind, so it always matches the current
        // recorder.
        if (isSelfDuet) {
            inviteText.setText(context.getString(R.string.sheet_duet_invite));
        } else {
            inviteText.setText(context.getString(R.string.join_semi));
        }

        // The VIP label shows only when the Record reports paid content.
        if (file.isPaidContent()) {
            vipText.setVisibility(View.VISIBLE);
        } else {
            vipText.setVisibility(View.GONE);
        }
    }

}
