/*
 * Callback that receives the loaded UserProfile accounts as one Vector.
 */
package app.friends;

import java.util.Vector;

import app.model2.UserProfile;

public interface AccountsCallback {

	void onAccountsLoaded(Vector<UserProfile> result);
}
