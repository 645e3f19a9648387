/*
 * Binds one recording row of a list. The constructor looks up every child view once, and bind
 * fills them from a TransferItem whose resolveDetail supplies the Record. Each bind first resets
 * the counters, icons and privacy visibility. It then sets the avatar, cover, duration, the "name
 * sang time ago" line, the counts, the like state and the privacy, master, duet and selfie icons.
 */
package app.avatar2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import app.image.CaptionCallback;
import app.model2.Record;
import v9.AppConfig;
import app.util.TimeFormatter;
import app.util.UserNameSpans;

public class RecordItemHolder {
	private TextView durationText, songNameText, likeCountText, listenCountText, commentCountText, likePercentText;
	private ImageView thumbnailImage, selfieIcon;
	private ImageView privacyIcon, likeIcon, listenIcon, commentIcon, youtubeIcon;
	public ImageView moreIcon;
	ImageView duetIcon;
	private LinearLayout likeLayout, youtubeLayout;
	private CheckBox likeCheckBox;
	private AvatarImage avatarImage;
	private Context context;
	private Drawable defaultAvatar;
	View decoIcons;
	private boolean bound = false;
	UserNameSpans infoHelper;

	public RecordItemHolder(View itemView) {
		context = itemView.getContext();
		// The theme attribute ava_default is read once per holder, and the TypedArray is recycled
		// straight after.
		TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.ava_default});
		defaultAvatar = ta.getDrawable(0);
		ta.recycle();

		infoHelper = new UserNameSpans();

		youtubeLayout = itemView.findViewById(R.id.lnYoutube);
		likeLayout = itemView.findViewById(R.id.lnLike);
		likeIcon = itemView.findViewById(R.id.imgPecentLike);
		likePercentText = itemView.findViewById(R.id.tvPecentLike);

		duetIcon = itemView.findViewById(R.id.imgIconDuet);
		moreIcon = itemView.findViewById(R.id.imgFMore);
		commentIcon = itemView.findViewById(R.id.imgFComment);
		listenIcon = itemView.findViewById(R.id.imgListen);
		thumbnailImage = itemView.findViewById(R.id.imgThumbnail);
		durationText = itemView.findViewById(R.id.tvDuration);
		songNameText = itemView.findViewById(R.id.tvsongName);
		listenCountText = itemView.findViewById(R.id.tvNumListen);
		commentCountText = itemView.findViewById(R.id.tvNumComment);
		privacyIcon = itemView.findViewById(R.id.imgVideoPrivacy);
		selfieIcon = itemView.findViewById(R.id.imgSelfie);
		decoIcons = itemView.findViewById(R.id.record_deco_icons);
		likeCheckBox = itemView.findViewById(R.id.ckFlike);
		likeCountText = itemView.findViewById(R.id.tvLikeCount);
		// The like box only displays item.isActive(); taps do not toggle it.
		likeCheckBox.setClickable(false);
		avatarImage = itemView.findViewById(R.id.imgAvatar);
		// bind does nothing until the constructor has set this flag.
		bound = true;
	}

	public void bind(final TransferItem item, UserNameSpans.UserSelectListener selectListener) {
		if(!bound) return;
		// These resets keep a reused row from carrying over the hidden counters and icons of a
		// master record bound earlier.
		commentCountText.setVisibility(View.VISIBLE);
		listenCountText.setVisibility(View.VISIBLE);
		likeCountText.setVisibility(View.VISIBLE);
		listenIcon.setVisibility(View.VISIBLE);
		commentIcon.setVisibility(View.VISIBLE);
		likeCheckBox.setVisibility(View.VISIBLE);
		privacyIcon.setImageResource(R.drawable.acc_private3x);
		privacyIcon.setVisibility(View.INVISIBLE);
		duetIcon.setVisibility(View.INVISIBLE);
		final Record record = item.resolveDetail();

		avatarImage.setMsAccount(record.recorder);
		avatarImage.loadAvatar();

		// showCover supplies the URL to load; Glide crops it to fill the view and shows the
		// default cover until the image arrives.
		record.showCover(new CaptionCallback() {
			@Override
			public void onResult(String imageUrl) {
				com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(imageUrl).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()
						.placeholder(R.drawable.song_cover_default3x)).into(thumbnailImage);
			}
		}, thumbnailImage);
		// A duration of zero or less on the record falls back to the song's duration.
		if (record.duration > 0) {
			durationText.setText(TimeFormatter.formatDuration(record.duration));
		} else {
			durationText.setText(TimeFormatter.formatDuration(record.song.duration));
		}
		String ownerName = record.recorder.username;
		// When the recorder is the signed-in user, the name becomes the localized "you" string;
		// its length marks where the name ends at the start of otherText.
		if (AppConfig.getCurrentProfile().user.getId() == record.recorder.getId())//same account
			ownerName = songNameText.getContext().getResources().getString(R.string.you);
		String otherText = ownerName + " " + BaseApplication.getInstance().getResources().getString(R.string.sang) + " " + TimeFormatter.timeAgoOrNull(record.audioTime, songNameText.getContext());
		infoHelper.setUserName(record.recorder, songNameText, false, ownerName.length(), otherText, selectListener);
		listenCountText.setText("" + record.playCount);
		commentCountText.setText("" + record.commentCount);
		likeCheckBox.setChecked(item.isActive());
		// The like count comes from item.getSize() and the like state from item.isActive(), not
		// from the record.
		likeCountText.setText("" + item.getSize());
		// Records at publicSecurityLevel show the privacy icon, and others hide it.
		if (record.security == Record.publicSecurityLevel) {
			privacyIcon.setVisibility(View.VISIBLE);
		} else {
			privacyIcon.setVisibility(View.GONE);
		}
		// Master rows hide all counters and the like box and reuse the privacy icon with another
		// drawable. The duet icon appears only on rows that are not master, whose privacy icon is
		// visible and whose record has a featUser.
		if (record.isMaster) {
			commentCountText.setVisibility(View.INVISIBLE);
			listenCountText.setVisibility(View.INVISIBLE);
			likeCountText.setVisibility(View.INVISIBLE);
			listenIcon.setVisibility(View.INVISIBLE);
			commentIcon.setVisibility(View.INVISIBLE);
			likeCheckBox.setVisibility(View.INVISIBLE);
			privacyIcon.setVisibility(View.VISIBLE);
			privacyIcon.setImageResource(R.drawable.acc_songca3x1);
			duetIcon.setVisibility(View.GONE);
		} else if(privacyIcon.getVisibility() == View.VISIBLE){
			privacyIcon.setImageResource(R.drawable.acc_private3x);
			duetIcon.setVisibility(record.featUser==null?View.GONE:View.VISIBLE);
		}else
			duetIcon.setVisibility(View.GONE);

		if (record.selfieUrl != null)
			selfieIcon.setVisibility(View.VISIBLE);
		else
			selfieIcon.setVisibility(View.GONE);

		// Relayout after the icon visibility changes above.
		decoIcons.requestLayout();

	}
}
