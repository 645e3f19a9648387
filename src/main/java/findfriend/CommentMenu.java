package findfriend;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import app.friends.UserItem;
import app.model2.UserProfile;

/**
 * One cell of the friends grid: avatar, name, follower count, a follow checkbox with its spinner
 * (statusView) and a chat button.
 */
public class CommentMenu extends RecyclerView.ViewHolder {
    AvatarImage avatar;
    TextView userName;
    TextView followerCount;
    CheckBox followCheckBox;
    ProgressBar statusView;
    View chatButton;

    public CommentMenu(View view) {
        super(view);
        avatar = view.findViewById(R.id.imgFAvatar);
        userName = view.findViewById(R.id.tvFUserName);
        followerCount = view.findViewById(R.id.tvFNumberFollow);
        followCheckBox = view.findViewById(R.id.cbFFollow);
        statusView = view.findViewById(R.id.pbFLoading);
        chatButton = view.findViewById(R.id.chat_to_icon);
    }

    /** Shows the user and wires the item to this cell's checkbox and spinner. */
    public void bind(UserItem item) {
        UserProfile user = item.getUser();
        item.setCheckBox(followCheckBox);
        item.setProgressBar(statusView);
        if (user == null) {
            return;
        }
        avatar.setMsAccount(user);
        avatar.loadAvatar();
        userName.setText(user.username);
        followerCount.setText(String.valueOf(item.getFollowerCount()));
        followCheckBox.setChecked(item.isPending());
        if (item.checked) {
            followCheckBox.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
        }
    }
}
