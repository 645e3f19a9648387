/*
 * Receives Facebook friend ids or an error message from loadFriends.
 */
package login;

import java.util.List;

public interface LoginCallback {
    void onFriendsLoaded(List<String> myFriendIds);

    void onError(String message);
}
