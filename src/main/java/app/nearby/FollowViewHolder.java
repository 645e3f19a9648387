/*
 * Fills one nearby-user row. The constructor looks up the row's child views once and marks the
 * holder ready. bind then copies a NearbyUser's follow state, display name, name color, follower
 * count, distance and avatar into those views. The checkbox tag carries the bound user, so code
 * handling the checkbox can recover it.
 */
package app.nearby;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.AvatarImage;

import v9.AppConfig;
public class FollowViewHolder {
	public CheckBox followCheck;
	public AvatarImage avatar;
	public TextView userName;
	public TextView followCount;
	private TextView distance;
	public ProgressBar loading;
	public LinearLayout background;
	Context context;
	private Drawable defaultAvatar;
	private Context appContext;
	
	boolean ready = false;
	
	public FollowViewHolder(Context context, View v){
		this.context = context;
		this.appContext = context;
		
		
		// Resolves the ava_default attribute against the given context's theme. The TypedArray is
		// recycled right after its single entry is read.
		TypedArray a = context.obtainStyledAttributes(new int[]{ R.attr.ava_default});
		defaultAvatar = a.getDrawable(0);
		a.recycle();
		
		followCheck = v.findViewById(R.id.cbFFollow);
		avatar = v.findViewById(R.id.imgFAvatar);
		
		userName = v.findViewById(R.id.tvFUserName);
		followCount = v.findViewById(R.id.tvFNumberFollow);
		distance = v.findViewById(R.id.tvDistance);
		// Forces the distance label visible whatever the layout sets.
		distance.setVisibility(View.VISIBLE);
		loading = v.findViewById(R.id.pbFLoading);
		background = v.findViewById(R.id.lnBg);


		// Set last, after every lookup, so bind never touches a half-filled holder.
		ready  = true;
		
	}

    public void bind(NearbyUser user){
        if(!ready) return;
        followCheck.setChecked(user.isFollowed());
        followCheck.setTag(user);

        // The name falls back to N/A when the user has no info. It becomes the localized "you"
        // string when the id matches the current profile, and is the username otherwise.
        String name ="N/A";
        if(user.getUserInfo() == null){

        }
        else if(user.getUserInfo().getId() == AppConfig.getCurrentProfile().user.getId()){
            name = context.getResources().getString(R.string.you);
        }
        else{
            name = user.getUserInfo().username;
        }

        userName.setText(name);
        if(user.getUserInfo() != null && user.getUserInfo().isVip()){
            TypedValue typedValue = new TypedValue();

            // The VIP color comes from the actionbar attribute of MainActivity's theme, resolved
            // to a resource id and then to a color. Both branches set a color, so the result never
            // depends on an earlier bind.
            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            int color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);

            userName.setTextColor(color);
        }
        else
            userName.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.kTableViewLabelColor));

        followCount.setText(user.getFollowCount() + " " + appContext.getResources().getString(R.string.followers));
        // The distance is shown as returned, followed by " km", with no rounding here.
        distance.setText(user.getDistance() + " km");
        avatar.setMsAccount(user.getUserInfo());
        avatar.loadAvatar();
    }
}
