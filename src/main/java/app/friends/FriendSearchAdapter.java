/*
 * Adapts a list of UserItem rows for user lists, binding each row through FollowCell. listType
 * picks the row layout and binding mode, and 104 adds an invite button driven by a Room in
 * extraData. The follow checkbox starts a FollowTask that sends a follow or unfollow through
 * ServerApi2, then updates the item and redraws. In selection mode a row tap adds or removes its
 * user from the Vector given to setSelectedUsers, and each row tap is reported to the
 * AccountSelectListener.
 */
package app.friends;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ProgressBar;

import com.tortefen.mykara.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

import app.chat.FirebaseChatService;
import app.event.ValueHolder;
import app.model2.Room;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.model2.SessionManager;
import app.model2.BaseModel;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util2.AppHelper;

public class FriendSearchAdapter extends BaseAdapter implements FilterableListView<UserItem>,
		LabelProvider<UserItem> {

	private List<UserItem> items = new ArrayList<UserItem>();

	public boolean selectionMode = false; // lets rows be selected / de-selected by tapping

	/**
	 * 101, 103 and 104 bind rows in the alternate mode; 104 also uses the invite layout.
	 */
	private int listType;

	private Context context;

	private AccountSelectListener callback;

	private ListFilter<UserItem> filter;

	/**
	 * Read only when listType is 104, and only if it holds a Room.
	 */
	public Object extraData;

	/**
	 * Shared with the caller and changed in place by row taps; must be set before selectionMode is
	 * used, since isSelected iterates it.
	 */
	private Vector<UserProfile> selectedUsers;

	public FriendSearchAdapter(Context a) {
		super();
		listType = 0;
		context = a;
		filter = new ListFilter<UserItem>(items, this, this, this);
	}

	/**
	 * Matches by id, so a separate UserProfile for the same user counts as selected.
	 */
	private boolean isSelected(UserProfile temp) {
		for (UserProfile user : selectedUsers) {
			if (user.getId() == temp.getId())
				return true;
		}
		return false;
	}

	/**
	 * Removes every entry with that id, duplicates included.
	 */
	private void removeSelected(UserProfile temp) {
		Iterator<UserProfile> it = selectedUsers.iterator();
		while (it.hasNext()) {
			UserProfile user = it.next();
			if (user.getId() == temp.getId()) {
				it.remove();
			}
		}
	}

	@Override
	public void updateItems(List<UserItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FollowCell holder = null;
		if (convertView == null) {
			// The layout is chosen only when inflating, so listType must be set before rows exist;
			// recycled rows keep their layout.
			if (this.listType == 104) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_usermyfriend_cell, null);
				convertView.findViewById(R.id.chat_to_icon).setVisibility(View.GONE);
				convertView.findViewById(R.id.btn_follow_frame).setVisibility(View.GONE);
			} else {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_user_cell, null);
			}
			holder = new FollowCell(context, convertView);
			convertView.setTag(holder);
		} else {
			holder = (FollowCell) convertView.getTag();
		}

		// Reset on each bind because a recycled row may still show a spinner or a checkbox hidden
		// by selection mode.
		holder.followCheck.setVisibility(View.VISIBLE);
		holder.loading.setVisibility(View.GONE);

		final UserItem item = (UserItem) getItem(position);
		// Links the item to this row's spinner so FollowTask can toggle it.
		item.setProgressBar(holder.loading);

		if (this.listType == 104 ||
				this.listType == 101 ||
				this.listType == 103) {
			holder.bindAccountWithMode(item, true);
		} else {
			holder.bindAccountWithMode(item, false);
		}

		holder.followCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				// The checkbox tag is read as the bound UserItem; its checked state after the tap
				// becomes FollowTask's target.
				UserItem itemTemp = (UserItem) checkBox.getTag();
				itemTemp.setCheckBox(checkBox);
				itemTemp.setPosition(position);
				itemTemp.setProgressBar(item.getProgressBar());
				new FollowTask(FriendSearchAdapter.this, itemTemp, position).execute();
			}
		});


		convertView.findViewById(R.id.chat_to_icon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (item.getUser() != null) {
					FirebaseChatService.openConversation(item.getUser(), (Activity) context);
				}
			}
		});
		if (this.listType == 104) {
			// invite room action, room info is contained in extraData
			if (extraData != null && extraData instanceof Room) {
				Room room = (Room) extraData;
				// hide or show the invite button
				if (AppConfig.getCurrentProfile().wasRecentlyInvited(item.getUser(), room)) {
					convertView.findViewById(R.id.btn_invite).setVisibility(View.INVISIBLE);
					convertView.findViewById(R.id.btn_invited).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.btn_invite).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.btn_invited).setVisibility(View.INVISIBLE);
				}
			}

			convertView.findViewById(R.id.btn_invite).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Code 1 marks an invite, while a row tap reports 0.
					callback.onAccountSelected(1, item.getUser());
				}
			});
		}
		if (selectionMode) {
			holder.chatIcon.setVisibility(View.GONE);
			holder.followCheck.setVisibility(View.GONE);
			holder.checkIcon.setVisibility(isSelected(item.getUser()) ? View.VISIBLE : View.GONE);
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// check if we're in selection, handle selection / de-selection of users...
				if (selectionMode) {
					// Toggles membership and redraws so the check icon updates; the callback still
					// fires afterwards.
					if (isSelected(item.getUser())) {
						removeSelected(item.getUser());
					} else {
						selectedUsers.add(item.getUser());
					}
					notifyDataSetChanged();
				}
				// triggers the callback
				if (callback != null) {
					callback.onAccountSelected(0, item.getUser());
				}
			}
		});
		return convertView;
	}

	public void clearItems() {
		this.items.clear();
		notifyDataSetChanged();
	}

	public List<UserItem> getItems() {
		return items;
	}

	@Override
	public String toLabel(UserItem item) {
		return item.getUser().username;
	}

	public void addItems(List<UserItem> items) {
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setListType(int listType) {
		this.listType = listType;
	}

	public void setSelectedUsers(Vector<UserProfile> candidates) {
		this.selectedUsers = candidates;
	}

	public void setCallback(AccountSelectListener callback) {
		this.callback = callback;
	}

	/**
	 * Runs a follow or unfollow for one row. The background step does nothing: onPreExecute swaps
	 * the checkbox for a spinner and onPostExecute sends the request, both on the main thread.
	 * following holds the checkbox state at creation, true meaning follow.
	 */
	public class FollowTask extends AsyncTask<Void, Void, Void> {

		UserItem item;
		CheckBox checkBox;
		int position;
		ProgressBar progressBar;
		FriendSearchAdapter adapter;
		boolean following = false;

		public FollowTask(FriendSearchAdapter adapter, UserItem item, int position) {
			super();
			this.adapter = adapter;
			this.item = item;
			this.position = position;
			this.checkBox = item.getCheckBox();
			this.progressBar = item.getProgressBar();
			this.following = checkBox.isChecked();
		}

		private void follow(final String id) {
			if (NetworkUtils.isNetworkAvailable(context)) {
				UserProfile user = new UserProfile();
				// The id is parsed back from its string form to build a UserProfile carrying only
				// the target id.
				user.setId(AppHelper.parseIntSafe(id));
				ServerApi2.sendPostObject((Activity) context, AppConfig.getCurrentProfile(),
						2, user, new ServerApi2.ActionCallback2() {
							@Override
							public void onActionDone(SessionManager session, int command, BaseModel newObj, String error) {
								// On success a ValueHolder(16) event is posted, pending takes the
								// new state and followers rise by one; on error pending flips
								// back.
								if (error == null) {
									EventBus.getDefault().post(new ValueHolder(16));
									item.setPending(following);
									item.setFollowerCount(item.getFollowerCount() + 1);
								} else {
									ToastHelper.showSuccessToast((Activity) context, error);
									item.setPending(!following);
								}

								checkBox.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();

							}
						});
			} else {
				// Offline, nothing is sent and the item reverts as on a server error.
				ToastHelper.showSuccessToast((Activity) context, context.getResources().getString(R.string.internet_offline));
				item.setPending(!following);
				checkBox.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		}

		private void unfollow(final String id) {
			if (NetworkUtils.isNetworkAvailable(context)) {
				UserProfile user = new UserProfile();
				user.setId(AppHelper.parseIntSafe(id));
				// Same flow as follow with command 6, and followers drop by one on success.
				ServerApi2.sendPostObject((Activity) context, AppConfig.getCurrentProfile(),
						6, user, new ServerApi2.ActionCallback2() {
							@Override
							public void onActionDone(SessionManager session, int command, BaseModel newObj, String error) {
								if (error == null) {
									EventBus.getDefault().post(new ValueHolder(16));
									item.setPending(following);
									item.setFollowerCount(item.getFollowerCount() - 1);
								} else {
									ToastHelper.showSuccessToast((Activity) context, error);
									item.setPending(!following);
								}

								checkBox.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();

							}
						});
			} else {
				ToastHelper.showSuccessToast((Activity) context, context.getResources().getString(R.string.internet_offline));
				item.setPending(!following);
				checkBox.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Proceeds only while the item still records the position this task was started for.
			if (item.getPosition() == position) {

				if (following) {
					follow(String.valueOf(item.getUser().getId()));
				} else {
					unfollow(String.valueOf(item.getUser().getId()));
				}

			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (item.getPosition() == position) {
				checkBox.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}
	}

}
