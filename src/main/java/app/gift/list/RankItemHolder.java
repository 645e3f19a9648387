/*
 * Fills one ranking row from a FanItem. The constructor reads the theme's default avatar and looks
 * up each child view, then sets the flag that lets bindItem run. bindItem sets the follow
 * checkbox, the name with its label and colour, the avatar, and the bean and diamond totals from
 * the item's UserProfile.
 */
package app.gift.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;

import app.model2.UserProfile;
import v9.AppConfig;
import app.util.UserNameSpans;

public class RankItemHolder
{
	public CheckBox followCheck;
	public com.tortefen.mykara.customview.AvatarImage avatar;
	public TextView nameText;
	public View indexBackground;
	public TextView indexText;
	public ProgressBar loadingBar;

	private Drawable defaultAvatar;
	private Context context;

	private UserNameSpans rankHelper;
	private TextView beanNumberText;
	private TextView diamondNumberText;
    boolean initialized = false;

	public RankItemHolder(Context context, View view)
	{
		this.context = context;
		// Reads the ava_default attribute from the context's current theme, and recycles the
		// TypedArray once the drawable has been taken.
		int[] attrsArray = new int[]{R.attr.ava_default};
		TypedArray ta = context.obtainStyledAttributes(attrsArray);
		this.defaultAvatar = ta.getDrawable(0);
		ta.recycle();

		this.followCheck = view.findViewById(R.id.cbFFollow);
		this.avatar = (com.tortefen.mykara.customview.AvatarImage) view.findViewById(R.id.imgFAvatar);
		this.nameText = view.findViewById(R.id.tvFUserName);
		this.loadingBar = view.findViewById(R.id.pbFLoading);
		this.indexBackground = view.findViewById(R.id.bg_index);
		this.indexText = view.findViewById(R.id.tv_index);
		this.beanNumberText = view.findViewById(R.id.tv_bean_number);
		this.diamondNumberText = view.findViewById(R.id.tv_diamond_number);
		this.rankHelper = new UserNameSpans();
		this.initialized = true;
	}


	public void bindItem(FanItem item)
	{
		// The flag is set only as the last step of the constructor, after every view lookup.
		if (!this.initialized)
			return;

		UserProfile account = item.getUser();
		// Set check box for checked User
		this.followCheck.setChecked(item.isChecked());
		// The tag ties the checkbox to the item that this row is now showing.
		this.followCheck.setTag(item);
		// The checkbox is hidden when there is no account or when it is the current user's own
		// row. INVISIBLE keeps its layout space, so names stay aligned across rows.
		if (account == null || account.getId() == AppConfig.getCurrentProfile().user.getId())
			this.followCheck.setVisibility(View.INVISIBLE);
		else
			this.followCheck.setVisibility(View.VISIBLE);
		// Set user name with label
		String name = account == null ? "N/A" : account.username;
		// The label goes after a space, so username "abc" becomes "abc " followed by the label
		// text.
		if (account != null)
			name = name + " " + UserNameSpans.getUserLabel(account);

		this.nameText.setText(name);
		if (account.canUseFrees())
		{
			//set highlight color from the theme for the name
			TypedValue typedValue = new TypedValue();
			// With resolveRefs set to true, typedValue.resourceId holds the colour resource that
			// the theme's actionbar attribute points to.
			MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
			int color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);
			this.nameText.setTextColor(color);
		}
		else
			this.nameText.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.kTableViewLabelColor));
		this.avatar.setMsAccount(account);
		this.avatar.refreshAvatar(false);
		// Appending "" turns the number into its decimal text, e.g. 250 becomes "250".
		this.beanNumberText.setText(account.beansDonatedMe + "");
		this.diamondNumberText.setText(account.diamondsDonatedMe + "");
	}
}
