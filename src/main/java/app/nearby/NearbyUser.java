/*
 * Holds the data for one list row: the profile, distance in km, follow state and follower count
 * filled in by the fragment. It also carries the checkbox, progress bar and row position that the
 * adapter attaches so a follow request can update the right row.
 */
package app.nearby;

import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.MarkerOptions;

import app.model2.UserProfile;

public class NearbyUser {

	private UserProfile userInfo;
	private double distance;
	private MarkerOptions marker;
	private boolean followed = false;
	private long followCount = 0;
	/**
	 * View references set from the row's views in getView, so a follow request can reach them
	 * later.
	 */
	private CheckBox checkBox;
	private ProgressBar progressBar;
	/**
	 * Row index recorded when the follow checkbox is tapped; FollowTask compares it with its own
	 * captured position before acting.
	 */
	private int position;

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public double getDistance() {
		return distance;
	}

	public long getFollowCount() {
		return followCount;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public int getPosition() {
		return position;
	}

	public UserProfile getUserInfo() {
		return userInfo;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public void setMarker(MarkerOptions marker) {
		this.marker = marker;
	}

	public void setFollowCount(long followCount) {
		this.followCount = followCount;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setUserInfo(UserProfile userInfo) {
		this.userInfo = userInfo;
	}
}
