/*
 * Turns a Banner2 into an in-app action. handleItemClick reads the banner's open type and, for
 * each known type, either opens a screen directly or first asks the server for the target object.
 * It opens that object only when the reply carries no error, and toasts the message otherwise.
 * bindCell fills a reusable cell view through Banner2.showBanner and wires its click to
 * handleItemClick, so cells and the launch pager share one dispatch path. Target ids come from
 * getOpenObjectTime, while the web page type uses getOpenObject as a URL.
 */
package app.banner2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.eventroom.EventRoomActivity;
import com.tortefen.mykara.fragment.WebViewFragment;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.profile.useractivities.UserProfileActivity;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.LottieAnimationViewEx;

import app.json.RoomEntryManager;
import app.model2.ApiPaths;
import app.model2.Banner2;
import app.model2.Event;
import app.model2.Record;
import app.model2.Room;
import app.model2.ServerApi;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.ToastHelper;
import app.util2.AppHelper;

public class BannerItemHandler {

    /**
     * Checks the open type against each Banner2 constant in turn; a type matching none of them
     * falls through and the click does nothing. Network-backed branches build an object holding
     * only the id, pass it to the loader and act in the callback, so the screen opens only after
     * the reply arrives.
     */
    public static void handleItemClick(Banner2 banner2, Activity activity) {
        int openType = banner2.getOpenType();
        if (openType == Banner2.placeOne) {
            ActivityDangkyHoivien.openRegistration(activity);
        } else if (openType == Banner2.placeTwo) {
            Event event = new Event();
            event.setId(banner2.getOpenObjectTime());
            ServerApi2.loadEventDetail(activity, event, new ServerApi2.EventCallback3() {
                @Override
                public void onEvent(Event event, int status, String message) {
                    // A null message is the success signal here; any non-null message, whatever
                    // the status, is shown instead of opening the event.
                    if (message == null) {
                        EventRoomActivity.Companion.openEvent(activity, event, false);
                    } else {
                        ToastHelper.showSuccessToast(activity, message);
                    }
                }
            });
        } else if (openType == Banner2.placeThree) {
            UserProfile userProfile = new UserProfile();
            userProfile.setId(banner2.getOpenObjectTime());
            // No server round trip: the profile screen gets an object with only the id set.
            UserProfileActivity.launch(activity, userProfile);
        } else if (openType == Banner2.placeFour) {
            Room room = new Room();
            room.setId(banner2.getOpenObjectTime());
            ServerApi.loadRoomDetail(activity, room, new ServerApi.ObjectCallback() {
                @Override
                public void onSuccess(int status, Object data) {

                    // Only a status equal to ApiPaths.stateActive joins the room; for any other
                    // status the data is cast to String, so the loader must pass a message in that
                    // case.
                    if (status == ApiPaths.stateActive) {
                        RoomEntryManager.getInstance().joinRoom(room, activity, null);
                    } else {
                        ToastHelper.showSuccessToast(activity, (String) data);
                    }
                }

                @Override
                public void onError(int status, String errorMessage) {
                    ToastHelper.showSuccessToast(activity, errorMessage);
                }

            });
        } else if (openType == Banner2.placeFive) {
            Record performance = new Record();
            performance.setId(banner2.getOpenObjectTime());
            ServerApi2.requestRecord(activity, performance, new ServerApi2.ItemCallback() {
                @Override
                public void onItem(Record item, String errorMessage) {
                    // Same record request as the next branch; only the screen opened on success
                    // differs, the player here and the microphone check there.
                    if (errorMessage == null) {
                        PlayerActivity.startWithRecord(activity, item, null);
                    } else {
                        ToastHelper.showSuccessToast(activity, errorMessage);
                    }
                }
            });
        } else if (openType == Banner2.placeSix) {
            Record performance = new Record();
            performance.setId(banner2.getOpenObjectTime());
            ServerApi2.requestRecord(activity, performance, new ServerApi2.ItemCallback() {
                @Override
                public void onItem(Record item, String errorMessage) {
                    if (errorMessage == null) {
                        CheckMicroActivity.launchPrepare(item, activity);
                    } else {
                        ToastHelper.showSuccessToast(activity, errorMessage);
                    }
                }
            });
        } else if (openType == Banner2.maxBannerWidth) {
            // Opens getOpenObject as a URL with AppConfig.appendAuthParams applied, titled with
            // the banner name, or with the action_help string when the name is null or empty.
            ActivityFragmentCarrier.startFragment(activity, WebViewFragment.newInstanceWithTitle(AppConfig.appendAuthParams(banner2.getOpenObject()), AppHelper.isEmptyOrNull(banner2.getName()) ? activity.getString(R.string.action_help) : banner2.getName()));
        }
    }


    /**
     * Follows the adapter convention of returning the row view: a given convertView is reused,
     * otherwise item_cell_banner is inflated without a parent.
     */
    public static View bindCell(Activity activity, Banner2 banner, View convertView) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.item_cell_banner, null);
        }

        ImageView cellImageView = convertView.findViewById(R.id.cellImageView);
        LottieAnimationViewEx cellEffect = convertView.findViewById(R.id.cellEffect);


        banner.showBanner(cellImageView, cellEffect, activity);

        // The listener is set on every bind, not only on inflation, so a reused view opens the
        // banner it now shows rather than the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleItemClick(banner, activity);
            }
        });
        return convertView;

    }
}
