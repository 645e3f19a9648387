/*
 * Fills one donation row from a FanItem whose giftInfo holds a DonationEntry. The constructor
 * looks up the child views and sets the flag that bindItem checks. bindItem shows the donor with a
 * follow checkbox, a line with the time and the record or topic, the avatar, the gift as an
 * animated effect or a thumbnail, and the amount.
 */
package app.gift.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.utils.LottieAnimationViewEx;

import app.model2.DonationEntry;
import app.model2.Effect;
import app.model2.EffectManager;
import app.model2.Record;
import app.model2.Topic;
import v9.AppConfig;
import app.util.TimeFormatter;

public class UserItemHolder
{
	public CheckBox followCheck;
	public AvatarImage avatar;
	public TextView nameText;
	public TextView followCountText;
	public ProgressBar loadingBar;

	private Drawable defaultAvatar;
	private Context context;
	private ImageView giftImage;
	private LottieAnimationViewEx effectView;
	private TextView giftNumberText;
    boolean initialized = false;

	public UserItemHolder(Context context, View view)
	{
		this.context = context;
		int[] attrsArray = new int[]{R.attr.ava_default};
		TypedArray ta = context.obtainStyledAttributes(attrsArray);
		this.defaultAvatar = ta.getDrawable(0);
		ta.recycle();

		this.followCheck = view.findViewById(R.id.cbFFollow);
		this.avatar = view.findViewById(R.id.imgFAvatar);
		this.nameText = view.findViewById(R.id.tvFUserName);
		this.followCountText = view.findViewById(R.id.tvFNumberFollow);
		this.loadingBar = view.findViewById(R.id.pbFLoading);
		this.giftImage = view.findViewById(R.id.img_gift);
		this.effectView = view.findViewById(R.id.effect_present);
		this.giftNumberText = view.findViewById(R.id.tv_gift_number);
		this.initialized = true;
	}


	public void bindItem(FanItem item)
	{
		// giftInfo is read before the flag check. Items from the donation and category lists set
		// it, but top-fan items do not.
		DonationEntry donation = item.giftInfo;
		if (!this.initialized)
			return;

		// Set check box for checked User
		this.followCheck.setChecked(donation.user != null && AppConfig.getCurrentProfile().followedIds.contains(donation.user.getId()));
		this.followCheck.setTag(item);
		// The checkbox is hidden when there is no user or when it is the current user's own row,
		// keeping its layout space.
		if (item.getUser() == null || item.getUser().getId() == AppConfig.getCurrentProfile().user.getId())
			this.followCheck.setVisibility(View.INVISIBLE);
		else
			this.followCheck.setVisibility(View.VISIBLE);
		// Set user name
		String name = item.getUser() == null ? "N/A" : item.getUser().username;
		this.nameText.setText(name);
		String gift = TimeFormatter.timeAgo(donation.donation.createdTime, this.context);
		// channel stays "" when the entry is neither a Record nor a Topic, so the line ends in
		// "time - ".
		String channel = "";
		if (donation.entry instanceof Record)
			channel = ((Record) donation.entry).name;
		else if (donation.entry instanceof Topic)
			channel = ((Topic) donation.entry).subject;
		// The result reads as the time-ago text, " - ", then the record name or topic subject.
		this.followCountText.setText(gift + " - " + channel);
		this.avatar.setMsAccount(item.getUser());
		this.avatar.loadAvatar();
		Effect effect = donation.donation.getThumbEffect();
		// A thumbnail effect takes priority. Its animation view is shown and the static image is
		// hidden; otherwise the image shows instead.
		if(effect != null)
		{
			this.effectView.setVisibility(View.VISIBLE);
			this.giftImage.setVisibility(View.GONE);
			// The Android 7 check is passed along so EffectManager can choose how to play the
			// effect.
			EffectManager.playEffect(this.context, effect, this.effectView, EffectManager.isAboveAndroid7());
		}
		else
		{
			this.effectView.setVisibility(View.GONE);
			this.giftImage.setVisibility(View.VISIBLE);
			donation.donation.loadThumb(giftImage);
		}
		donation.donation.loadThumb(giftImage);
		// Prefixes the amount with "x", so an amount of 3 shows as "x3".
		this.giftNumberText.setText("x" + donation.donation.amount);
	}
}
