/*
 * Callback for a chosen account; FindFriendsFragment2 opens other users' accounts through it.
 */
package app.friends;

import app.model2.UserProfile;

public interface AccountSelectListener {

	void onAccountSelected(int mode, UserProfile account);
}
