/*
 * Holds the state of one row for FriendsAdapter: its view type, the profile it shows, the widgets
 * that a follow request updates, and the follow state and follower count that the request changes.
 */
package app.friends;

import android.widget.CheckBox;
import android.widget.ProgressBar;

import app.model2.UserProfile;

public class UserItem {
    private CheckBox checkBox;
    private ProgressBar progressBar;
    /**
     * Set when the follow checkbox is tapped; FollowTask compares it with its own position before
     * acting.
     */
    private int position;
    private UserProfile user;
    /**
     * A value of 0 means a social row, 1 means a text row, and any other value means a user row.
     * The no-argument constructor leaves it at 0.
     */
    private int viewType;
    public boolean checked = false;

    public void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    private boolean pending = false;

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setFollowerCount(long followerCount) {
        this.followerCount = followerCount;
    }

    private long followerCount = 0;

    public boolean flagged = false;
    public UserItem(int type) {
        this.viewType = type;
    }
    public UserItem() {

    }


    public CheckBox getCheckBox() {
        return checkBox;
    }

    public long getFollowerCount() {
        return followerCount;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public int getPosition() {
        return position;
    }

    public UserProfile getUser() {
        return user;
    }

    public int getViewType() {
        return viewType;
    }

    public boolean isPending() {
        return pending;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Copies the profile's followers into followerCount, so it needs a non-null user. Later follow
     * and unfollow results change the copy, not the profile.
     */
    public void setUser(UserProfile user) {
        this.user = user;
        setFollowerCount(user.followers);
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

}
