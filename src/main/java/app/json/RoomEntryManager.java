/*
 * Decides whether the current user may enter a live room and, if so, launches it. joinRoom sends
 * users without a room and without a parent user to the create-room flow, reloads room details
 * from the server, then passes the fresh room to checkRoomAccess. That method tries expiry or
 * suspension, kick cooldown and password in turn. An optional StatusCallback gets 1 when entry or
 * renewal goes ahead and 0 when it is refused. One shared progressDialog field is replaced by
 * joinRoom and renewRoom and cleared by dismissProgress.
 */
package app.json;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.livekara.create.CreateRoomActivity;
import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;

import app.callbacks.StatusCallback;
import app.model2.ApiPaths;
import app.model2.Room;
import app.model2.ServerApi;
import v9.AppConfig;
import app.util.KeyboardUtils;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;

/**
 * Quản lý logic khi người dùng vào phòng live
 */
public class RoomEntryManager {
    /**
     * Lazily created singleton shared by every caller; getInstance is synchronized so only one
     * instance is ever built.
     */
    private static volatile RoomEntryManager instance;
    /**
     * Bound to whichever activity last called joinRoom or renewRoom; set to null by
     * dismissProgress, after which showProgress does nothing until a new one is created.
     */
    private LoadingDialog progressDialog;

    /**
     * kiểm tra xem có truy nhập dc phòng không
     */
    private void checkRoomAccess(final Activity activity, final Room room, final StatusCallback callback) {

        if (room.state >= 2) {
            //phòng đã hết hạn hoặc bị tạm dừng
            final boolean isRoomHolder = room.getHostUser().getId() == AppConfig.getCurrentProfile().user.getId();

            if (isRoomHolder) { //nếu là chủ phòng

                // Number of renewal days read from the live-room config and put into the expiry
                // message, e.g. a value of 30 fills the format's placeholder with 30.
                int numofDays = AppConfig.getLiveRoomConfig().readInt("RenewalRoom");
                String message = String.format(activity.getString(R.string.liveroom_expired_alert_mess), numofDays);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.renew, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (callback != null) {
                            // Status 1 is reported as soon as renew is chosen, before the renewal
                            // request succeeds or fails.
                            callback.onStatus(1, null);
                        }
                        // VIP status decides whether the renewal goes to the server or an upgrade
                        // prompt appears instead.
                        renewRoom(activity, AppConfig.getCurrentProfile().isVipUser());

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onStatus(0, null);
                        }
                    }
                });

                builder.create().show();

            } else {

                showToast(activity, activity.getString(R.string.live_room_suspended_mess));

                if (callback != null) {
                    callback.onStatus(0, null);
                }
            }

            return;
        }


        //Kiểm tra xem có quyền vào dc phòng không
        boolean acessable = AppConfig.getCurrentProfile().isKickCooldownOver(room);
        if (!acessable) {
            //không có quyền truy nhập phòng
            showToast(activity, activity.getString(R.string.you_have_been_kick_out_room));
            if (callback != null) {
                callback.onStatus(0, null);
            }

            return;
        }
        // The host skips the prompt and falls through to the direct launch at the end.
        if (room.password != null && room.password.length() > 0) { //có đặt password
            //Kiểm tra xem có phải là chủ phòng không

            boolean isRoomHolder = room.getHostUser().getId() == AppConfig.getCurrentProfile().user.getId();

            if (!isRoomHolder) {
                // Kiểm tra password đúng không

                View dialogView = LayoutInflater.from(activity)
                        .inflate(R.layout.dialog_room_password_view, null);
                final EditText text = dialogView.findViewById(R.id.edt_password);

                new AlertDialog.Builder(activity)
                        .setView(dialogView)
                        .setTitle(activity.getString(R.string.dialog_room_password_title))
                        .setMessage(activity.getString(R.string.dialog_room_password_mess))
                        .setPositiveButton(R.string.join_room, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String input = text.getText().toString();
                                // The password is compared exactly with the room's stored
                                // password, so case and spaces count.
                                if (room.password.equals(input)) {
                                    if (callback != null) {
                                        callback.onStatus(1, null);
                                    }
                                    MyRoomActivity.Companion.launch(room, activity);
                                } else {
                                    if (callback != null) {
                                        callback.onStatus(0, null);
                                    }

                                    showToast(activity, activity.getString(R.string.password_not_correct));
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();

                // Waits 200 ms after show() before focusing the field and opening the keyboard,
                // giving the new dialog time to appear.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        text.requestFocus();
                        KeyboardUtils.showKeyboard(text);
                    }
                }, 200);

                return;

            }
        }


        // Reached when there is no password or the user is the host; status 1 is sent before the
        // activity launches.
        if (callback != null) {
            callback.onStatus(1, null);
        }
        //nếu không có password hoặc là chủ phòng thì join room
        MyRoomActivity.Companion.launch(room, activity);

    }

    public static synchronized RoomEntryManager getInstance() {

        if (instance == null) {
            instance = new RoomEntryManager();
        }

        return instance;
    }


    /**
     * gia hạn phòng
     */
    private void renewRoom(final Activity activity, boolean isVipuser) {

        // renewRoom is reached from the expiry dialog, so it makes its own loading dialog for the
        // given activity.
        progressDialog = new LoadingDialog(activity);

        showProgress();

        final int numofDays = AppConfig.getLiveRoomConfig().readInt("RenewalRoom");

        if (isVipuser) {//nếu là VIP member thì tự động gia hạn

            showProgress();
            // RenewRoomCallback dismisses this progress dialog and shows the outcome; the room
            // renewed is the current user's own room, not necessarily the one being entered.
            ServerApi.renewRoom(activity, AppConfig.getCurrentProfile().user.myRoom, numofDays, new RenewRoomCallback(this, activity));

        } else {

            // Non-VIP users get no server call; the progress is removed and an upgrade prompt is
            // shown instead.
            dismissProgress();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setMessage(R.string.upgrade_golden_menber_to_renewal_live_room);
            builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ActivityDangkyHoivien.openRegistration(activity);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Package-private so RenewRoomCallback can reuse it; every message, including errors, goes
     * through the success-styled toast.
     */
    final void showToast(Activity activity, String s) {
        ToastHelper.showSuccessToast(activity, s);
    }

    /**
     * Only VIP users reach room creation; others are offered membership registration instead.
     */
    public void openCreateRoom(final Activity activity) {

        if (AppConfig.getCurrentProfile().isVipUser()) { //nếu là khách hàng VIP

            activity.startActivity(new Intent(activity, CreateRoomActivity.class));

        } else { // nếu là member thường

            String message = activity.getString(R.string.createroom_need_vip_member);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ActivityDangkyHoivien.openRegistration(activity);
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing
                }
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }


    /**
     * Any failure while dismissing is printed and ignored; the field is cleared only when dismiss
     * returns normally.
     */
    public void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    public void openDiamondStore(Activity activity) {

        activity.startActivity(new Intent(activity, PurchaseDiamondActivity.class));
    }

    //ENTER A LIVE ROOM
    public void joinRoom(Room room, final Activity activity, final StatusCallback callback) {
        progressDialog = new LoadingDialog(activity);

        // A null or zero-id room goes to room creation unless the profile has a parent user, in
        // which case execution continues to the detail request.
        if (room == null || room.getId() == 0) {
            if (AppConfig.getCurrentProfile().hasParentUser()) {
                //nếu có phòng rồi thì join vào đấy luôn
            } else {
                openCreateRoom(activity);
                return;
            }
        }

        // When offline the callback is never called; only a toast is shown.
        if (NetworkUtils.isOnline(activity)) {
            showProgress();

            ServerApi.loadRoomDetail(activity, room, new ServerApi.ObjectCallback() {
                @Override
                public void onSuccess(int code, Object obj) {

                    // Dismissal is posted to the UI thread, while the access check below runs
                    // directly in this callback.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });

                    // Entry is checked against the room returned by the server, not the one passed
                    // in, so state and password are current.
                    if (code == ApiPaths.stateActive && obj != null) {
                        final Room room = (Room) obj;

                        checkRoomAccess(activity, room, callback);
                    } else if (callback != null) {
                        callback.onStatus(0, null);
                    }

                }

                @Override
                public void onError(int code, String message) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });

                    // On error the host still goes through checkRoomAccess with the room passed
                    // in, which lets an owner reach the renewal dialog; anyone else gets the
                    // translated error and status 0.
                    boolean isRoomHolder = room != null && room.getHostUser() != null
                            && room.getHostUser().getId() == AppConfig.getCurrentProfile().user.getId();

                    if (isRoomHolder) {
                        checkRoomAccess(activity, room, callback);
                    } else {

                        String translated = Translator.getInstance().translate(message);
                        showToast(activity, translated);

                        if (callback != null) {
                            callback.onStatus(0, null);
                        }
                    }
                }
            });
        } else {

            showToast(activity, activity.getString(R.string.internet_offline));
        }
    }

    /**
     * Does nothing when no dialog exists or it is already showing; otherwise the field is replaced
     * by the dialog that showNewLoading returns, which is made non-cancelable through the false
     * argument.
     */
    public void showProgress() {

        try {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog = progressDialog.showNewLoading(false);
            }
        } catch (Throwable t) {
        }
    }
}
