/*
 * Binds one list row that shows up to two users, one in the left slot and one in the right. For
 * each user it fills the avatar, name and follower count, and it routes avatar taps to the
 * listener through the view tag. Kick buttons appear only when canKick is set and the user is not
 * the host of the live room from AppConfig.
 */
package app.roommate.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.avatar2.AvatarBinder;
import app.liveroom.RoomController;
import app.model2.BaseModel;
import app.model2.UserProfile;
import v9.AppConfig;

import com.tortefen.mykara.R;

public class RoommateViewHolder extends RecyclerView.ViewHolder {

	RoommateAdapter.RoommateListener listener;
	View leftView;
	View rightView;
	/**
	 * Fixed when the holder is created, from the adapter's view type.
	 */
	boolean canKick;

	public RoommateViewHolder(View itemView, boolean canKick, RoommateAdapter.RoommateListener listener) {
		super(itemView);

		this.listener = listener;

		leftView = itemView.findViewById(R.id.item1);
		rightView = itemView.findViewById(R.id.item2);
		this.canKick = canKick;
	}

	/**
	 * The kick handlers read these fields at tap time, so they act on the user the holder was last
	 * bound to.
	 */
	UserProfile firstUser = null;
	UserProfile secondUser = null;

	public void bind(UserProfile user1, UserProfile user2) {

		firstUser = user1;
		secondUser = user2;

		UserProfile[] arrUser = {user1, user2};
		View[] arrUserView = {leftView, rightView};

		for(int i = 0; i < 2; i++) {

			UserProfile user = arrUser[i];
			View userView = arrUserView[i];

			// INVISIBLE keeps the slot's space. With the adapter's pairing, only the right slot
			// can be empty, as in the last row of an odd-sized list.
			if(user == null) {
				userView.setVisibility(View.INVISIBLE);
				break;
			}
			// a recycled holder may have hidden this slot before
			userView.setVisibility(View.VISIBLE);

			View avatar = userView.findViewById(R.id.avatar_frame);
			// The click handler reads the user from this tag, so a recycled view always reports
			// its latest user.
			avatar.setTag(user);
			TextView tvName = userView.findViewById(R.id.tv_user_name);
			TextView tvFollower = userView.findViewById(R.id.tv_follower_number);

			AvatarBinder.Companion.setupAvatarFrame(avatar.getContext(), user, avatar);
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onAvatarClick((UserProfile) v.getTag());
				}
			});

			tvFollower.setText(user.followers + "");
			tvName.setText(user.username);
		}

		if(canKick) {

			boolean allowKickFirst = true;
			boolean allowKickSecond = true;

			// disable kickout master user
			RoomController liveRoom = AppConfig.getLiveRoomController();
			// If there is no controller, room or host, both flags stay true and every bound user
			// can be kicked.
			if (liveRoom != null && liveRoom.getRoom() != null && liveRoom.getRoom().getHostUser() != null) {
				BaseModel master = liveRoom.getRoom().getHostUser();
				allowKickFirst = (firstUser == null || master.getId() != firstUser.getId());
				allowKickSecond = (secondUser == null || master.getId() != secondUser.getId());
			}

			// Each slot's button is always given an explicit visibility, because a recycled row
			// may still show the button from an earlier user.
			if(firstUser != null) {
				if(allowKickFirst) {
					leftView.findViewById(R.id.btn_kickout).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onKickOut(firstUser);
						}
					});
					leftView.findViewById(R.id.btn_kickout).setVisibility(View.VISIBLE);
				}
				else {
					leftView.findViewById(R.id.btn_kickout).setVisibility(View.GONE);
				}
			}
			else {
				leftView.findViewById(R.id.btn_kickout).setVisibility(View.GONE);
			}
			if(secondUser != null) {
				if(allowKickSecond) {
					rightView.findViewById(R.id.btn_kickout).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onKickOut(secondUser);
						}
					});
					rightView.findViewById(R.id.btn_kickout).setVisibility(View.VISIBLE);
				}
				else {
					rightView.findViewById(R.id.btn_kickout).setVisibility(View.GONE);
				}
			}
			else {
				rightView.findViewById(R.id.btn_kickout).setVisibility(View.GONE);
			}
		}
		else {
			leftView.findViewById(R.id.btn_kickout).setVisibility(View.GONE);
			rightView.findViewById(R.id.btn_kickout).setVisibility(View.GONE);
		}
	}
}
