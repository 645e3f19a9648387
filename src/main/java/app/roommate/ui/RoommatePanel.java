/*
 * Builds the room-members panel: it shows an empty notice, or a list of member pairs through
 * RoommateAdapter. The adapter's listener sends kick taps to a confirmation dialog and then to
 * roomSession.kickUser, and sends avatar taps to a MiniProfile card placed in the overlay. The
 * host page supplies the context, the fragment, closePanel and the profile handling, and
 * handleBack lets the host close an open card first.
 */
package app.roommate.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.livekara.liveroom.LiveRoomPage;
import com.tortefen.mykara.R;

import app.image.ResultCallback;
import app.liveroom.RoomController;
import app.model2.ApiError;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import app.profile.MiniProfile;
import app.util.ToastHelper;

public class RoommatePanel {

	public View root;
	RoomController roomSession;
	LiveRoomPage room;

	/**
	 * Hosts the profile card. It is VISIBLE only from showProfile until a dismissal clears it, and
	 * handleBack relies on that visibility.
	 */
	FrameLayout overlay;
	/**
	 * Set by showProfile and reset to null when a dismissal completes. While it is null,
	 * dismissProfile does nothing.
	 */
	MiniProfile profilePopup;
	RoommateAdapter adapter;

	public RoommatePanel(Context context, RoomController roomSession, LiveRoomPage room) {
		this.room = room;
		this.roomSession = roomSession;
		// Inflated with no parent, so the caller must attach root itself.
		root = LayoutInflater.from(context).inflate(R.layout.view_room_members, null);
		overlay = root.findViewById(R.id.overlay);

		// With no members the adapter is never created. refresh() skips the list update in that
		// case, and a kick needs a listed member, so it only happens when the adapter exists.
		if(roomSession.members.size() == 0) {
			root.findViewById(R.id.tv_no_roommate).setVisibility(View.VISIBLE);
		}
		else {
			root.findViewById(R.id.tv_no_roommate).setVisibility(View.GONE);
			RecyclerView list = root.findViewById(R.id.list_roommate);
			// Only the room master gets kick buttons. The flag is read again only on refresh or
			// after a successful kick.
			boolean cankick = roomSession.isMaster();
			adapter = new RoommateAdapter();
			adapter.setItems(roomSession.members, cankick);
			adapter.setListener(new RoommateAdapter.RoommateListener() {
				@Override
				public void onKickOut(UserProfile user) {
					showKickConfirm(user);
				}

				@Override
				public void onAvatarClick(UserProfile user) {
					showProfile(user);
				}
			});
			list.setAdapter(adapter);

			LinearLayoutManager llm = new LinearLayoutManager(context);
			list.setLayoutManager(llm);
		}

		root.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				room.closePanel();
			}
		});
	}

	void kickUser(UserProfile user) {
		// On success the adapter reloads roomSession.members, so the list shows whatever the
		// controller holds after the kick.
		roomSession.kickUser(user, new ResultCallback() {
			@Override
			public void onLoaded(ApiError error) {
				if(error == null) {
					ToastHelper.showErrorToast(room.getHostContext(), room.getHostContext().getString(R.string.success));
					adapter.setItems(roomSession.members, roomSession.isMaster());
					adapter.notifyDataSetChanged();
				}
				else {
					ToastHelper.showSuccessToast(room.getHostContext(), error.errorMessage);
				}
			}
		});
	}

	void showKickConfirm(UserProfile user) {
		AlertDialog.Builder builder = new AlertDialog.Builder(root.getContext());
		// The kickout_confirm string takes the username as its format argument.
		builder.setMessage(String.format(root.getContext().getString(R.string.kickout_confirm), user.username));

		builder.setPositiveButton(R.string.kick_out, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				kickUser(user);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	void dismissProfile(boolean animate) {
		if(profilePopup == null) {
			return;
		}
		// Both early returns make repeated or late calls harmless when no card is shown.
		if(profilePopup.getRootView() == null) {
			return;
		}
		if(!animate) {
			overlay.removeAllViews();
			overlay.setVisibility(View.GONE);
			profilePopup = null;
			return;
		}
		// When animate is true, the card plays the top-to-bottom animation, and the overlay is
		// cleared only when it ends.
		Animation anim = AnimationUtils.loadAnimation(room.getHostFragment().getContext(), R.anim.anim_view_top_bottom);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {}
			@Override
			public void onAnimationEnd(Animation a) {
				// Any throwable from clearing the overlay is ignored, so profilePopup is still
				// reset afterwards.
				try {
					overlay.removeAllViews();
					overlay.setVisibility(View.GONE);
				}
				catch(Throwable ignored) {}
				profilePopup = null;
			}
			@Override
			public void onAnimationRepeat(Animation a) {}
		});
		profilePopup.getRootView().startAnimation(anim);
	}

	/**
	 * Returns true when the back press was used to close a visible profile card, and false so the
	 * caller can handle it.
	 */
	public boolean handleBack() {
		if(overlay.getVisibility() == View.VISIBLE) {
			dismissProfile(true);
			return true;
		}
		return false;
	}

	public void refresh() {
		// If the panel was built with no members, members who join later don't appear until a new
		// panel is built.
		if(adapter == null) {
			return;
		}
		boolean cankick = roomSession.isMaster();
		adapter.setItems(roomSession.members, cankick);
	}

	void showProfile(UserProfile user) {
		profilePopup = new MiniProfile(room.getHostFragment().requireActivity(), user);
		profilePopup.listener = new ServerApi2.StatusCallback() {
			@Override
			public void onResult(int result, String message) {
				// On status 2 the card is removed without animation before the panel closes and
				// the host handles the user.
				if(result == 2) {
					dismissProfile(false);
					room.closePanel();
					room.handleProfileResult(user);
				}
			}
		};

		overlay.addView(profilePopup.getRootView());
		overlay.setVisibility(View.VISIBLE);
		// A tap on the overlay outside the card closes the card with animation.
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissProfile(true);
			}
		});

		View card = profilePopup.getRootView();
		// The card's height is set to the root's width, which makes it square across a full-width
		// root. It is 0 if the root has not been laid out yet.
		int expectedHeight = root.getWidth();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, expectedHeight);
		params.gravity = Gravity.BOTTOM;
		card.setLayoutParams(params);

		Animation anim = AnimationUtils.loadAnimation(room.getHostFragment().getContext(), R.anim.anim_view_bottom_top);
		card.startAnimation(anim);
		// The avatar frame has its own handler that opens the full profile, while a tap anywhere
		// else on the card closes it.
		card.findViewById(R.id.avatar_frame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				room.openUserProfile(user, 0);
			}
		});
		card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissProfile(true);
			}
		});
	}
}
