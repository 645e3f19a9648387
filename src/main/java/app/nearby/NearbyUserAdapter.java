/*
 * List adapter that draws NearbyUser rows, highlights one selected row and handles follow, profile
 * and chat taps. The fragment hands over its own list through setItems and picks the highlighted
 * row through setSelectedPosition. A follow tap hides the checkbox behind a spinner and sends a
 * follow or unfollow request according to the new checkbox state. It then updates the row's model
 * and redraws the list from it.
 */
package app.nearby;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.tortefen.mykara.R;

import app.util.NetworkUtils;
import app.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import app.chat.FirebaseChatService;

import org.greenrobot.eventbus.EventBus;

import app.model2.UserProfile;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.BaseModel;
import v9.AppConfig;
import app.util2.AppHelper;
import app.event.ValueHolder;

public class NearbyUserAdapter extends BaseAdapter {
	/**
	 * Shared with the caller after setItems rather than copied, so clear() empties the caller's
	 * list too.
	 */
	private List<NearbyUser> _items = new ArrayList<NearbyUser>();
	private Context _context;
	/**
	 * -1 means no row is highlighted; clear() returns to it.
	 */
	private int selectedPosition = -1;
	private ProfileClickListener listener;

	public NearbyUserAdapter(Context context) {
		_context = context;
	}

	public void clear() {
		selectedPosition = -1;
		if (_items != null)
			_items.clear();
		notifyDataSetChanged();
	}

	public void setItems(List<NearbyUser> items) {
		_items = items;
		notifyDataSetChanged();
	}

	public void setListener(ProfileClickListener listener) {
		this.listener = listener;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _items == null ? 0 : _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items == null ? null : _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses row views through the holder stored in the view tag. Each bind resets the checkbox to
	 * visible and the spinner to hidden, since a recycled view may still show another row's
	 * pending follow.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FollowViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(R.layout.item_user_cell_distance, null);
			holder = new FollowViewHolder(_context, convertView);
			convertView.setTag(holder);
		} else {
			holder = (FollowViewHolder) convertView.getTag();
		}
		holder.followCheck.setVisibility(View.VISIBLE);
		holder.loading.setVisibility(View.GONE);
		if (position == selectedPosition)
			holder.background.setBackgroundColor(_context.getResources().getColor(R.color.feed_bg));
		else
			holder.background.setBackgroundResource(R.drawable.item_listview_selector);

		final NearbyUser user = (NearbyUser) getItem(position);
		// The row's spinner is stored on the model so FollowTask can hide it when the request
		// ends.
		user.setProgressBar(holder.loading);
		holder.bind(user);

		holder.followCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The checkbox has already toggled when this runs, and its tag is read as the
				// row's NearbyUser; the position is recorded on it before the task starts.
				CheckBox followCheck = (CheckBox) v;
				NearbyUser taggedUser = (NearbyUser) followCheck.getTag();
				taggedUser.setCheckBox(followCheck);
				taggedUser.setPosition(position);
				taggedUser.setProgressBar(user.getProgressBar());
				new FollowTask(NearbyUserAdapter.this, taggedUser, position).execute();
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(user.getUserInfo());
				}

			}
		});
		View chatlView = convertView.findViewById(R.id.chat_to_icon);
		chatlView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.getUserInfo() != null) {
					FirebaseChatService.openConversation(user.getUserInfo(),
							(Activity) _context);
				}
			}
		});

		return convertView;
	}

	/**
	 * Does no background work: onPreExecute shows the spinner and onPostExecute sends the request
	 * on the main thread. Both act only if the model's position still equals the one captured
	 * here.
	 */
	public class FollowTask extends AsyncTask<Void, Void, Void> {
		boolean followed = false;
		CheckBox checkBox;
		NearbyUserAdapter adapter;
		NearbyUser user;
		ProgressBar progressBar;
		int position;

		public FollowTask(NearbyUserAdapter adapter, NearbyUser user, int position) {
			this.adapter = adapter;
			this.user = user;
			this.position = position;
			this.checkBox = user.getCheckBox();
			this.progressBar = user.getProgressBar();
			// The checked state after the tap is the target: checked means follow, unchecked means
			// unfollow.
			followed = checkBox.isChecked();
		}

		/**
		 * On success, the model takes the target state, the follower count rises by one and an
		 * EventBus event is posted. On a server error or with no network, a toast explains why and
		 * the model is set to the opposite state.
		 */
		private void follow(String userId) {
			if (NetworkUtils.isNetworkAvailable(_context)) {
				UserProfile follow = new UserProfile();
				follow.setId(AppHelper.parseIntSafe(userId));
				ServerApi2.sendPostObject((Activity) _context, AppConfig.getCurrentProfile(), 2, follow,
						new ServerApi2.ActionCallback2() {
							@Override
							public void onActionDone(SessionManager session, int command, BaseModel result, String message) {
								if (message == null) {
									EventBus.getDefault().post(new ValueHolder(16));
									user.setFollowed(followed);
									user.setFollowCount(user.getFollowCount() + 1);
								} else {
									ToastHelper.showSuccessToast((Activity) _context, message);
									user.setFollowed(!followed);
								}
								checkBox.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
								// Redraws the rows so the list reflects the updated model.
								adapter.notifyDataSetChanged();
							}
						});

			} else {
				ToastHelper.showSuccessToast((Activity) _context, _context.getResources().getString(R.string.internet_offline));
				user.setFollowed(!followed);
				checkBox.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Mirrors follow, but lowers the follower count by one on success.
		 */
		private void unfollow(String userId) {
			if (NetworkUtils.isNetworkAvailable(_context)) {

				UserProfile follow = new UserProfile();
				follow.setId(AppHelper.parseIntSafe(userId));
				ServerApi2.sendPostObject((Activity) _context, AppConfig.getCurrentProfile(), 6, follow,
						new ServerApi2.ActionCallback2() {
							@Override
							public void onActionDone(SessionManager session, int command, BaseModel result, String message) {
								if (message == null) {
									EventBus.getDefault().post(new ValueHolder(16));
									user.setFollowed(followed);
									user.setFollowCount(user.getFollowCount() - 1);
								} else {
									ToastHelper.showSuccessToast((Activity) _context, message);
									user.setFollowed(!followed);
								}

								checkBox.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();
							}
						});
			} else {
				ToastHelper.showSuccessToast((Activity) _context, _context.getResources().getString(R.string.internet_offline));
				user.setFollowed(!followed);
				checkBox.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Skipped when the model's position no longer matches the one captured at
			// construction.
			if (user.getPosition() == position) {
				if (followed) {
					follow(String.valueOf(user.getUserInfo().getId()));
				} else {
					unfollow(String.valueOf(user.getUserInfo().getId()));
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (user.getPosition() == position) {
				checkBox.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}
	}

	/**
	 * Implemented by the fragment to open a tapped user's profile.
	 */
	public interface ProfileClickListener {
		void onItemClick(UserProfile user);
	}
}
