/*
 * Routes a parsed UrlScheme to one callback of a caller-supplied listener, choosing by scheme name
 * without regard to case. Most schemes call the listener at once; vt_sing, vt_record and
 * vt_profile first load the item through ServerApi2 and call the listener only from that request's
 * callback, showing the error text as a toast instead when the request reports one. Values come
 * from the scheme's params, and the boolean passed to many callbacks is its is_present flag.
 */
package app.urlscheme;

import android.app.Activity;

import app.util.ToastHelper;

import app.util2.AppHelper;

import app.json.SafeJsonObject;

import app.model2.UserProfile;
import app.model2.ServerApi2;
import app.model2.Record;
import app.model2.BaseModel;
import app.model2.Song;

import v9.AppConfig;

public class UrlSchemeHandler {

    /**
     * Callbacks receive the whole UrlScheme, an id from its id parameter, a loaded model, or only
     * the is_present flag; handle calls at most one per link, and none for vt_record_onl and
     * vt_record_online.
     */
    public interface UrlSchemeListener {
        void onMessage(UrlScheme urlScheme);

        void onWebNav(UrlScheme urlScheme, boolean isWebNav);

        void onSafari(String url);

        void onSing(Song song);

        void onProfile(UserProfile user, boolean isPresent);

        void onChat(long userId);

        void onKcInapp(boolean isPresent);

        void onKcBr(boolean isPresent);

        void onMembership(boolean isPresent);

        void onLevel(boolean isPresent);

        void onTopFan(boolean isPresent);

        void onFindFriend();

        void onMyInfo(boolean isPresent);

        void onMyAvatar(boolean isPresent);

        void onTopSinger(boolean isPresent);

        void onRecord(Record performance);

        void onUnknownScheme(UrlScheme urlScheme);

        void onRecordLive(Record performance);

        void onAlert(UrlScheme urlScheme);

        void onActionSheet(UrlScheme urlScheme);

        void onActionSheetRoom(UrlScheme urlScheme);

        void onFollowers(boolean isPresent);

        void onFollowing(boolean isPresent);

        void onEvent(UrlScheme urlScheme);

        void onChatGroup(long id, boolean isPresent);

        void onRoom(UrlScheme urlScheme);

        void onDismiss(UrlScheme urlScheme);
    }

    /**
     * scheme and params are dereferenced without checks, so both must be set, as UrlScheme.parse
     * does for every result it returns.
     */
    public static void handle(UrlScheme urlScheme, Activity activity, UrlSchemeListener listener) {
        AppHelper.logError("processUrlSchema: " + urlScheme.toJsonText());
        String scheme = urlScheme.scheme;
        SafeJsonObject params = urlScheme.params;
        if (scheme.equalsIgnoreCase("vt_message")) {
            listener.onMessage(urlScheme);
        } else if (scheme.equalsIgnoreCase("vt_web_nav")) {
            listener.onWebNav(urlScheme, true);
        } else if (scheme.equalsIgnoreCase("vt_web_nonav")) {
            listener.onWebNav(urlScheme, false);
        } else if (scheme.equalsIgnoreCase("vt_safari")) {
            // A missing url stays null and is passed to onSafari without auth parameters.
            String url = params.readStringValue("url");
            if (url != null) {
                url = AppConfig.appendAuthParams(url);
            }
            listener.onSafari(url);
        } else if (scheme.equalsIgnoreCase("vt_sing")) {
            // Only the id is set before loadSong; the listener receives that same Song object once
            // the request reports no error.
            final int songId = params.readInt("id");
            final Song song = new Song();
            song.setId(songId);
            ServerApi2.loadSong(activity, song, new ServerApi2.ItemListCallback3() {
                @Override
                public void onItemList(BaseModel obj, String errorMessage) {
                    if (errorMessage == null) {
                        listener.onSing(song);
                    } else {
                        ToastHelper.showSuccessToast(activity, errorMessage);
                    }
                }
            });
        } else if (scheme.equalsIgnoreCase("vt_record")) {
            final long recordId = params.readLong("id");
            final Record performance = new Record();
            performance.setId(recordId);
            ServerApi2.requestRecord(activity, performance, new ServerApi2.ItemCallback() {
                @Override
                public void onItem(Record result, String errorMessage) {
                    if (errorMessage == null) {
                        // Branches on isMaster of the Record passed into the request, not on the
                        // callback's result argument, so the live or recorded choice reads that
                        // object after the request.
                        if (performance.isMaster) {
                            listener.onRecordLive(performance);
                        } else {
                            listener.onRecord(performance);
                        }
                    } else {
                        ToastHelper.showSuccessToast(activity, errorMessage);
                    }
                }
            });
        } else if (scheme.equalsIgnoreCase("vt_event")) {
            listener.onEvent(urlScheme);
        } else if (scheme.equalsIgnoreCase("vt_room")) {
            listener.onRoom(urlScheme);
        } else if (scheme.equalsIgnoreCase("vt_profile")) {
            long userId = params.readLong("id");
            final UserProfile userProfile = new UserProfile();
            userProfile.setId(userId);
            ServerApi2.refreshUserInfo(activity, userProfile, new ServerApi2.ItemListCallback3() {
                @Override
                public void onItemList(BaseModel obj, String errorMessage) {
                    if (errorMessage == null) {
                        // is_present is read when the profile load finishes, from the same
                        // urlScheme.
                        listener.onProfile(userProfile, urlScheme.isPresent());
                    } else {
                        ToastHelper.showSuccessToast(activity, errorMessage);
                    }
                }
            });
        } else if (scheme.equalsIgnoreCase("vt_chat")) {
            long recipientId = params.readLong("id");
            // Opens the chat straight from the id parameter, without a server request.
            listener.onChat(recipientId);
        } else if (scheme.equalsIgnoreCase("vt_top_singer")) {
            // These screens take only the is_present flag; any other parameters are ignored.
            listener.onTopSinger(urlScheme.isPresent());
        } else if (scheme.equalsIgnoreCase("vt_kc_inapp")) {
            listener.onKcInapp(urlScheme.isPresent());
        } else if (scheme.equalsIgnoreCase("vt_kc_br")) {
            listener.onKcBr(urlScheme.isPresent());
        } else if (scheme.equalsIgnoreCase("vt_membership")) {
            listener.onMembership(urlScheme.isPresent());
        } else if (scheme.equalsIgnoreCase("vt_level")) {
            listener.onLevel(urlScheme.isPresent());
        } else if (scheme.equalsIgnoreCase("vt_top_fan")) {
            listener.onTopFan(urlScheme.isPresent());
        } else if (scheme.equalsIgnoreCase("vt_followers")) {
            listener.onFollowers(urlScheme.isPresent());
        } else if (scheme.equalsIgnoreCase("vt_following")) {
            listener.onFollowing(urlScheme.isPresent());
        } else if (scheme.equalsIgnoreCase("vt_find_friend")) {
            listener.onFindFriend();
        } else if (scheme.equalsIgnoreCase("vt_my_info")) {
            listener.onMyInfo(urlScheme.isPresent());
        } else if (scheme.equalsIgnoreCase("vt_my_avatar")) {
            listener.onMyAvatar(urlScheme.isPresent());
        } else if (scheme.equalsIgnoreCase("vt_alert")) {
            // Alert and action-sheet links reach here only with at least one button, since parse
            // returns null otherwise.
            listener.onAlert(urlScheme);
        } else if (scheme.equalsIgnoreCase("vt_actionsheet")) {
            listener.onActionSheet(urlScheme);
        } else if (scheme.equalsIgnoreCase("vt_actionsheet_room")) {
            listener.onActionSheetRoom(urlScheme);
        } else if (scheme.equalsIgnoreCase("vt_record_onl") || scheme.equalsIgnoreCase("vt_record_online")) {
            // ignored
        } else if (scheme.equalsIgnoreCase("vt_chat_group")) {
            long id = params.readLong("id");
            listener.onChatGroup(id, urlScheme.isPresent());
        } else if (scheme.equalsIgnoreCase("vt_dismiss")) {
            listener.onDismiss(urlScheme);
        } else {
            // Any other vt_ name that parse accepted reaches onUnknownScheme.
            listener.onUnknownScheme(urlScheme);
        }
    }

}
