/*
 * Shows a member list as rows of two users each, backed by a private copy of the list passed to
 * setItems. A row's position maps to members 2*position and 2*position+1, and RoommateViewHolder
 * binds that pair.
 */
package app.roommate.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import java.util.ArrayList;

import app.model2.UserProfile;

public class RoommateAdapter extends RecyclerView.Adapter {

	public interface RoommateListener {
		void onKickOut(UserProfile user);
		void onAvatarClick(UserProfile user);
	}

	/**
	 * Holds its own copy of the members, so changes to the caller's list show only after setItems
	 * is called again.
	 */
	ArrayList<UserProfile> items = new ArrayList<>();
	RoommateListener listener;
	boolean canKick;

	@Override
	public int getItemCount() {
		// Rounds up, so an odd member keeps its own row: 5 members give 2 + 1 = 3 rows.
		int n = items.size() / 2;
		if(items.size() % 2 > 0) n++;
		return n;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row gets the same type, chosen by canKick.
		return canKick ? 1 : 0;
	}

	public void setItems(ArrayList<UserProfile> items, boolean canKick) {
		this.items.clear();
		this.items.addAll(items);
		this.canKick = canKick;
		notifyDataSetChanged();
	}

	public void setListener(RoommateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		UserProfile first = null;
		UserProfile second = null;

		// For position 2 with 5 members, i is 4, so first is member 4 and second stays null.
		int i = 2 * position;
		if(i < items.size()) {
			first = items.get(i);
		}
		i++;
		if(i < items.size()) {
			second = items.get(i);
		}

		((RoommateViewHolder)holder).bind(first, second);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater li = LayoutInflater.from(parent.getContext());
		View view = li.inflate(R.layout.item_roommate2,parent, false);
		// canKick and the listener are captured when the holder is created. canKick is carried in the
		// view type, so holders made with an old canKick are not reused after a later setItems.
		return new RoommateViewHolder(view, viewType == 1, listener);
	}
}
