/*
 * Drives the list of a room's comment board: a cover header row first, then either one placeholder
 * row when no comments were given or the available comments in descending message-id order.
 * setComments rebuilds the row list, using marker NewsMessage entries with ids "room_thumb" and
 * "room_no_comment" to pick the view type. getView then inflates or reuses the matching layout and
 * binds it. init must run before any row is drawn, because header and comment binding read the
 * stored activity, controller and room. Camera and more-icon clicks go to the Listener given
 * through setListener.
 */
package app.melmevan;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.customview.TextViewWithImages;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.util.UserNameSpans;
import app.util.TimeFormatter;

import app.util2.AppHelper;

import app.model2.UserProfile;
import app.model2.Room;

import fame.NotAchievedViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CommentAdapter extends BaseAdapter {

	/**
	 * Both callbacks are called without a null check, so setListener must run before the user can
	 * tap the camera button or a more icon.
	 */
	public interface Listener {
		void onCameraClick();
		void onMoreClick(NewsMessage msg);
	}

	Activity activity;
	MelmeVan chatController;
	/**
	 * Rows in display order. Empty until setComments runs; after that, index 0 is always the
	 * header marker.
	 */
	ArrayList<NewsMessage> items = new ArrayList<NewsMessage>();
	Room room;
	Listener listener;

	/**
	 * Shows either the VIP bubble or the plain text view, and sets both visibilities each time.
	 * Without that, a reused row could keep the previous sender's bubble next to the plain text.
	 */
	void bindVipBadge(View self, String chatMessage, UserProfile user){
		View vip = self.findViewById(R.id.comment_vip);
		if (user.getDiamondsDonatedLevel() > 4 || user.canUseFrees()) {
			vip.setVisibility(View.VISIBLE);
			self.findViewById(R.id.comment_string0).setVisibility(View.GONE);
			TextView comment_string = vip.findViewById(R.id.comment_string);
			comment_string.setText(chatMessage);
			ImageView vipStar = vip.findViewById(R.id.vipStar);
			vipStar.setVisibility(View.VISIBLE);
			int level = user.getDiamondsDonatedLevel();
			// Levels below 5 reach this point only through canUseFrees. For example, level 3 with
			// canUseFrees gets the vip4 background, dark text and no star. Level 5 gets vip5,
			// level 6 gets vip6, and 7 or higher gets vip7.
			if (level < 5) {
				comment_string.setBackgroundResource(R.drawable.bg_comment_vip4);
				comment_string.setTextColor(0xff2c2c2c);
				vipStar.setVisibility(View.GONE);
			} else if (level == 5) {
				comment_string.setBackgroundResource(R.drawable.bg_comment_vip5);
				comment_string.setTextColor(0xffffffff);
			} else if (level == 6) {
				comment_string.setBackgroundResource(R.drawable.bg_comment_vip6);
				comment_string.setTextColor(0xffffffff);
			} else {
				comment_string.setBackgroundResource(R.drawable.bg_comment_vip7);
				comment_string.setTextColor(0xffffffff);
			}
		} else {
			vip.setVisibility(View.GONE);
			self.findViewById(R.id.comment_string0).setVisibility(View.VISIBLE);
			TextView messageView = self.findViewById(R.id.comment_string0);
			messageView.setText(chatMessage);
		}
	}

	/**
	 * Stores the references that getView and bindComment read later.
	 */
	public void init(Room room, MelmeVan chatController, Activity activity) {
		this.activity = activity;
		this.chatController = chatController;
		this.room = room;
	}

	/**
	 * Called for new and reused nb_comment rows alike. The click listeners are set again each time
	 * so they capture this row's current message, not the one the view was first bound to.
	 */
	void bindComment(final NewsMessage message, View self) {

		self.findViewById(R.id.imgFMore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    onMoreClick(message, v);
			}
		});

		self.findViewById(R.id.comment_avatar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityFragmentCarrier.openProfile(activity, message.getSender());
			}
		});

		AvatarImage ava = self.findViewById(R.id.comment_avatar);
		ava.setMsAccount(message.getSender());
		ava.loadAvatar();

		TextViewWithImages usernameView = self.findViewById(R.id.comment_username);
		UserProfile user = message.getSender();
		String usernameText = user.username;
		UserNameSpans spans = new UserNameSpans();
		// When username is null, nothing is appended and the view is given that null value as is.
		if (user.username != null) {
			usernameText = usernameText + " " + spans.getUserLabel(user);
		}
		usernameView.setText(usernameText);

		// Both branches set a colour so a reused row never keeps the previous sender's colour. The
		// themed colour comes from resolving the actionbar attribute to a resource id first.
		if (user.canUseFrees()){
			TypedValue typedValue = new TypedValue();
			activity.getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
			usernameView.setTextColor(ContextCompat.getColor(activity, typedValue.resourceId));
		}else{
			usernameView.setTextColor(ContextCompat.getColor(activity, R.color.kTableViewLabelColor));
		}
		bindVipBadge(self, message.getMessageText(), message.getSender());
		// The fame frame is toggled both ways for the same reuse reason.
		if(message.getSender().getFame()!=null){
			self.findViewById(R.id.fameFrame).setVisibility(View.VISIBLE);
			NotAchievedViewHolder.bindCell(message.getSender().getFame(), self, 0);
		}else{
			self.findViewById(R.id.fameFrame).setVisibility(View.GONE);
		}
		TextView timeView = self.findViewById(R.id.comment_time);
		timeView.setText(TimeFormatter.timeAgoOrNull(message.getTimestamp(), self.getContext()));
	}

	void onCameraClick(){
		listener.onCameraClick();
	}

	void onMoreClick(NewsMessage msg, View v){
		listener.onMoreClick(msg);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Rebuilds every row from scratch: header first, then the placeholder or the filtered, sorted
	 * comments.
	 */
	public void setComments(ArrayList<NewsMessage> comments) {
		NewsMessage thumb = new NewsMessage();
		thumb.setMessageId("room_thumb");
		items.clear();
		items.add(thumb);

		// An empty input gives exactly two rows: header and placeholder.
		if (comments.size() == 0) {
			NewsMessage nc = new NewsMessage();
			nc.setMessageId("room_no_comment");
			items.add(nc);
		} else {
			// Sorts a copy, so the caller's list keeps its order.
			ArrayList<NewsMessage> sortedComments = new ArrayList<NewsMessage>();
			sortedComments.addAll(comments);
			Collections.sort(sortedComments, new Comparator<NewsMessage>() {
				@Override
				public int compare(NewsMessage t0, NewsMessage t1) {
					// Plain string comparison with the arguments swapped gives descending order;
					// ids "a", "c", "b" show as c, b, a.
					return t1.getMessageId().compareTo(t0.getMessageId());
				}
			});
			// Unavailable comments are dropped after the emptiness check. If every comment is
			// unavailable, only the header remains and no placeholder is added.
			for (NewsMessage message : sortedComments) {
				if (message.isAvailable()) {
					items.add(message);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position serves as the id, so ids are not stable across setComments calls.
		return i;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the three values getItemViewType returns: 0, 1 and 2.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row needs a non-null message id, marker rows included. The header marker maps to
		// 0, the placeholder to 2, anything else to 1.
		NewsMessage msg = items.get(position);
		if (msg.getMessageId().compareTo("room_thumb") == 0) {
			return 0;
		}
		if (msg.getMessageId().compareTo("room_no_comment") == 0) {
			return 2;
		}
		return 1;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		int viewType = getItemViewType(i);
		final NewsMessage message = items.get(i);
		if (viewType == 0) {
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
				view = inflater.inflate(R.layout.nb_thumb, null);
			}
			// The welcome text is INVISIBLE, keeping its space, only when the header is the sole
			// row, which happens when every given comment was unavailable. Otherwise it is GONE.
			view.findViewById(R.id.tvWelcome).setVisibility(items.size() == 1?View.INVISIBLE:View.GONE);
			// The cover URL comes from the controller's room info under the same key the fragment
			// writes after an upload. Nothing is loaded when it is empty or null.
			String cover = chatController.getRoomInfo().readString("MelmeVanInformationCover");
			ImageView imgThumb = view.findViewById(R.id.imgThumb);
			if (!AppHelper.isEmptyOrNull(cover))
				Glide.with(viewGroup.getContext()).load(cover).apply(RequestOptions.centerCropTransform()).into(imgThumb);
			// Only the room's host gets a working camera button; for anyone else it is hidden.
			if(room.getHostUser().isSelf())
				view.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCameraClick();
					}
				});
			else
				view.findViewById(R.id.btn_camera).setVisibility(View.GONE);
		} else if (viewType == 2) {
			// The placeholder layout has no per-row data, so a reused view is returned unchanged.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
				view = inflater.inflate(R.layout.nb_comment_empty, null);
			}
		} else if (viewType == 1) {
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
				view = inflater.inflate(R.layout.nb_comment, null);
			}
			bindComment(message, view);
		}
		return view;
	}
}
