/*
 * Caches the views of the song header row and fills them from a Record on each bind. The
 * constructor looks up each view once and reads the theme's default avatar. bind sets avatar,
 * cover, duration, title, artist, a clickable "who sang when" line, privacy, selfie and paid
 * badges, and the sang-with count. It chooses owner or guest actions by comparing the current
 * profile's user id with the recorder's id, while DuetListAdapter attaches click listeners to the
 * public text views.
 */
package app.invite;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import app.image.CaptionCallback;
import app.model2.Record;
import app.model2.Song;
import v9.AppConfig;
import app.util.TimeFormatter;
import app.util.UserNameSpans;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;

public class SongViewHolder {
    Context context;
    public AvatarImage avatar;
    public ImageView moreButton;
    private Drawable defaultAvatar;

    private RelativeLayout inviteView;
    private LinearLayout divider;
    private LinearLayout divider1;
    private LinearLayout guestActions;
    private LinearLayout userActions;

    private ImageView thumbnail;

    private ImageView privacyIcon;
    private ImageView selfieIcon;
    private TextView durationText;
    private TextView songName;
    private TextView actionText;
    TextView notifyTitle;

    public TextView inviteUserText;
    public TextView replayText;
    public TextView editText;
    public TextView joinText;
    public TextView singLaterText;
    public TextView vipHeaderText;

    public TextView sangWithCount;

    private UserNameSpans statusFormatter;

    private boolean hasSong = false;
    private boolean isOwnSong = false;

    public SongViewHolder(Context context, View fv) {
        this.context = context;
        // Resolves the ava_default theme attribute to a drawable; recycle releases the TypedArray
        // after index 0 is read.
        TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{R.attr.ava_default});
        defaultAvatar = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        avatar = fv.findViewById(R.id.imgFAvatar);
        notifyTitle = fv.findViewById(R.id.tvNotifyTitle);
        moreButton = fv.findViewById(R.id.imgFMore);

        thumbnail = fv.findViewById(R.id.imgThumbnail);
        privacyIcon = fv.findViewById(R.id.imgVideoPrivacy);
        selfieIcon = fv.findViewById(R.id.imgSelfie);
        durationText = fv.findViewById(R.id.tvDuration);
        songName = fv.findViewById(R.id.tvsongName);
        actionText = fv.findViewById(R.id.tvmeAction);

        joinText = fv.findViewById(R.id.tv_join);
        singLaterText = fv.findViewById(R.id.tv_sing_later);
        vipHeaderText = fv.findViewById(R.id.tv_vip_semi_header);

        inviteView = fv.findViewById(R.id.invite_view);
        divider = fv.findViewById(R.id.divider);
        divider1 = fv.findViewById(R.id.divider1);
        guestActions = fv.findViewById(R.id.ln_guest_action);
        userActions = fv.findViewById(R.id.ln_user_action);

        inviteUserText = fv.findViewById(R.id.tv_user_invite);
        replayText = fv.findViewById(R.id.tv_replay);
        editText = fv.findViewById(R.id.tv_edit);

        sangWithCount = fv.findViewById(R.id.tv_sang_with_count);

        statusFormatter = new UserNameSpans();
        // Set once the lookups finish; bind returns at once while it is false.
        hasSong = true;
    }

    /**
     * Receives the cover URL from Record.showCover and loads it center-cropped into the thumbnail
     * with a default cover as placeholder, using the application context rather than this view's
     * context.
     */
    private CaptionCallback performanceThumbnail = new CaptionCallback() {
        @Override
        public void onResult(String url) {
            Glide.with(BaseApplication.getInstance()).load(url).apply(RequestOptions.centerCropTransform().placeholder(R.drawable.song_cover_default3x)).into(thumbnail);
        }
    };

    public void bind(Record song, UserNameSpans.UserSelectListener selectListener) {
        if (!hasSong) return;
        Song s = song.song;

        avatar.setMsAccount(song.recorder);
        avatar.loadAvatar();

        song.showCover(performanceThumbnail, thumbnail);

        // A positive recording duration wins; otherwise the underlying song's duration is shown.
        if (song.duration > 0) {
            durationText.setText(TimeFormatter.formatDuration(song.duration));
        } else {
            durationText.setText(TimeFormatter.formatDuration(song.song.duration));
        }

        songName.setText(song.name);

        // Artist text is set only when the song has an artist.
        if (s.artist != null)
            actionText.setText(s.artist.name);

        // For another user, the statement is username, a space and the user label; with a
        // 5-character username and an L-character label, sangStatement.length() is 6 + L and marks
        // where the clickable name ends in fullStatement.
        String sangStatement = song.recorder.username;
        // Own recordings show the localized "you" string and switch the action row to owner
        // actions.
        if (AppConfig.getCurrentProfile().user.getId() == song.recorder.getId()) {
            sangStatement = songName.getContext().getResources().getString(R.string.you);
            isOwnSong = true;
        } else {
            isOwnSong = false;
            sangStatement += ' ' + UserNameSpans.getUserLabel(song.recorder);
        }
        String fullStatement = sangStatement + ' ' + BaseApplication.getInstance().getResources().getString(R.string.sang_part_1) + ' ' + TimeFormatter.timeAgoOrNull(song.audioTime, songName.getContext());
        statusFormatter.setUserName(song.recorder, notifyTitle, false, sangStatement.length(), fullStatement, selectListener);

        if (song.security == Record.publicSecurityLevel) {
            privacyIcon.setVisibility(View.VISIBLE);
        } else {
            privacyIcon.setVisibility(View.GONE);
        }

        if (song.selfieUrl != null) {
            selfieIcon.setVisibility(View.VISIBLE);
        } else {
            selfieIcon.setVisibility(View.GONE);
        }

        // The invite view, both dividers and the more button are hidden on every bind of this
        // header.
        inviteView.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        divider1.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        if (isOwnSong) {
            userActions.setVisibility(View.VISIBLE);
            guestActions.setVisibility(View.GONE);
        } else {
            userActions.setVisibility(View.GONE);
            guestActions.setVisibility(View.VISIBLE);
        }

        if (song.isPaidContent()) {
            vipHeaderText.setVisibility(View.VISIBLE);
        } else {
            vipHeaderText.setVisibility(View.GONE);
        }

        // Appends playCount in parentheses, so a count of 12 ends the text with " (12)".
        sangWithCount.setText(context.getString(R.string.people_sang_with) + " (" + song.playCount + ")");

    }
}
