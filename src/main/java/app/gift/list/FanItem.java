/*
 * Holds one fan row's data: the user, the donation entry, the follow state, a fan count and the
 * layout type. It also keeps references to the checkbox, progress bar and position of the row it
 * was last bound to. FanAdapter sets these before a follow toggle, and FollowToggleTask reads
 * them.
 */
package app.gift.list;

import android.widget.CheckBox;
import android.widget.ProgressBar;

import app.model2.DonationEntry;
import app.model2.UserProfile;

public class FanItem {
    private boolean checked = false;
    private long fanCount = 0;
    private CheckBox checkBox;
    private ProgressBar progressBar;
    /**
     * Set when the follow box is clicked and compared by FollowToggleTask to decide whether to
     * proceed.
     */
    private int position;
    private UserProfile user;
    /**
     * Selects the FanAdapter layout, from 0 to 2; the no-arg constructor leaves it at 0.
     */
    private int viewType;
    public DonationEntry giftInfo;

    public FanItem() {
    }

    public FanItem(int viewType) {
        this.viewType = viewType;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public boolean isChecked() {
        return checked;
    }

    public long getFanCount() {
        return this.fanCount;
    }

    public int getPosition() {
        return position;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public int getViewType() {
        return viewType;
    }

    public UserProfile getUser() {
        return user;
    }

    public void setCheckBox(CheckBox box) {
        this.checkBox = box;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setFanCount(long fanCount) {
        this.fanCount = fanCount;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }
}
