/*
 * Caches the views of an item_gift_fan_of_entry row and fills them from a FanItem: the follow
 * checkbox, the name with the user's label and color, the avatar, and up to five donation icons
 * with amounts. FanAdapter creates one per inflated row, stores it as the view's tag and calls
 * bind on every getView. The rank number and its background are set by the adapter, not here.
 */
package app.gift.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.AvatarImage;

import app.model2.RewardConfig;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.UserNameSpans;

import java.util.ArrayList;

public class FanRowHolder {
    boolean initialized = false;
    private View[] donationViews = new View[5];
    private Context context;
    public CheckBox followBox;
    public AvatarImage avatar;
    public TextView nameText;
    public ProgressBar progressBar;
    private UserNameSpans nameFormatter;
    public View background;
    public TextView indexText;
    private Drawable defaultAvatar;

    public FanRowHolder(Context context, View view) {
        this.context = context;
        // Reads the ava_default drawable from the context theme; the TypedArray must be recycled
        // once read.
        TypedArray array = context.obtainStyledAttributes(new int[]{R.attr.ava_default});
        defaultAvatar = array.getDrawable(0);
        array.recycle();
        followBox = view.findViewById(R.id.cbFFollow);
        avatar = view.findViewById(R.id.imgFAvatar);
        nameText = view.findViewById(R.id.tvFUserName);
        progressBar = view.findViewById(R.id.pbFLoading);
        background = view.findViewById(R.id.bg_index);
        indexText = view.findViewById(R.id.tv_index);
        // The layout has exactly five donation slots, and bind never shows more than that.
        donationViews[0] = view.findViewById(R.id.view_donation1);
        donationViews[1] = view.findViewById(R.id.view_donation2);
        donationViews[2] = view.findViewById(R.id.view_donation3);
        donationViews[3] = view.findViewById(R.id.view_donation4);
        donationViews[4] = view.findViewById(R.id.view_donation5);
        nameFormatter = new UserNameSpans();
        initialized = true;
    }

    public void bind(FanItem item) {
        // initialized is set only at the end of the constructor, so bind does nothing on a holder
        // whose setup did not finish.
        if (initialized == false) {
            return;
        }

        UserProfile user = item.getUser();
        // giftInfo is dereferenced here, so every item bound through this holder needs one.
        ArrayList<RewardConfig> data = item.giftInfo.donations;

        followBox.setChecked(item.isChecked());
        // The tag lets the adapter's click listener recover this item from the checkbox.
        followBox.setTag(item);
        // The checkbox is hidden for a null user or for the current profile's own user. INVISIBLE
        // keeps its space in the layout, and the current profile must be non-null.
        if (user != null && user.getId() != AppConfig.getCurrentProfile().user.getId()) {
            followBox.setVisibility(View.VISIBLE);
        } else {
            followBox.setVisibility(View.INVISIBLE);
        }

        String displayName = "", role = "";
        // A null user shows "N/A"; otherwise the name is the username, a space, then the label
        // from getUserLabel.
        displayName = (user == null ? "N/A" : user.username);
        if (user != null) {
            role = UserNameSpans.getUserLabel(user);
            displayName = displayName + " " + role;
        }

        nameText.setText(displayName);
        // Users who pass canUseFrees get the color of the theme's actionbar attribute; everyone
        // else gets the plain label color. Both read from MainActivity.getInstance(), which must
        // exist.
        if (user != null && user.canUseFrees()) {
            TypedValue typedValue = new TypedValue();
            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            int color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);
            nameText.setTextColor(color);
        } else {
            nameText.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.kTableViewLabelColor));
        }

        avatar.setMsAccount(user);
        avatar.loadAvatar();

        // Shows at most five donations. With 7 donations, slots 0 to 4 show the first five; with
        // 3, slots 0 to 2 show them and slots 3 and 4 are hidden, which clears leftovers in
        // recycled rows.
        if (data != null && data.size() > 0) {
            int max = 5;
            int size = data.size();
            if (size > max) {
                size = 5;
            }

            for (int i = 0; i < size; i++) {
                RewardConfig donation = data.get(i);
                donationViews[i].setVisibility(View.VISIBLE);
                ImageView imgView = donationViews[i].findViewById(R.id.img_present);
                TextView tvCount = donationViews[i].findViewById(R.id.tv_present_count);
                donation.loadThumb(imgView);
                tvCount.setText(donation.amount + "");
            }
            for (int i = size; i < 5; i++) {
                donationViews[i].setVisibility(View.GONE);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                donationViews[i].setVisibility(View.GONE);
            }
        }
    }
}
