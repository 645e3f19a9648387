/*
 * Shows the bottom-sheet action menus for recordings, songs and live rooms, and runs the action
 * the user picks. Each show method first stores its host in the static currentActivity. It then
 * builds a DialogPlus sheet whose grid items and footer buttons map to integer action codes.
 * Record actions go to handleMenuAction, mostly through runMenuActionDelayed, and room actions go
 * to handlePlaylistMenuAction. Most actions read currentActivity, so a show method (or the
 * postcard button of showShareSheet) must run before them. Link shares use either the system
 * chooser or the Facebook SDK ShareDialog, and confirmPublicRecord asks the user and updates the
 * record on the server before some shares and invites.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.OnClickListener;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.ApplicationSelectorReceiver;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.findfriend.ActivityInviteFriend;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.more.HelpInteractionActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.selrovex.SongListFragment;
import app.avatar2.EditRecordFragment;
import app.comment.CommentTracker;
import app.event.ValueHolder;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;
import app.callbacks.StatusCallback;
import app.callback.SongCallback;
import app.friends.FriendFinderFragment;
import app.friends.AccountsCallback;
import v9.AppConfig;
import app.model2.BaseModel;
import app.model2.Record;
import app.model2.Playlist;
import app.model2.Room;
import app.model2.ServerApi;
import app.model2.ServerApi2;
import app.model2.Song;
import app.model2.UserProfile;

import java.util.ArrayList;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

/**
 * Every member is static, so state set by one menu stays in place for the next call, from any
 * screen.
 */
public class ShareMenuHelper {
    /**
     * Set by action 13 of handleMenuAction just before the system chooser opens, so it holds the
     * last record shared that way; nothing in this class reads it back.
     */
    public static Record pendingRecord;
    /**
     * Each Facebook share path creates a fresh manager and overwrites this field. Only the most
     * recent ShareDialog can then get its result, and only if the host activity forwards
     * onActivityResult to it, as the SDK requires.
     */
    public static CallbackManager callbackManager;



    /**
     * The activity that the menu actions run against, set by each show method. Action handlers
     * read it after the menu closes, so it must still be the activity on screen when they run.
     */
    static Activity currentActivity;
    /**
     * Holds the back handler that action 15 registers until that handler unregisters itself and
     * clears this field.
     */
    static BaseActivity.BackPressHandler backPressListener;

    /**
     * Returns the record the server gave back (or the local one when the user declined), an error
     * message that is null on success, and rejected set to true only when the user pressed cancel.
     */
    public interface PublicRecordCallback {
        void onPublicRecordResult(Record record, String error, boolean rejected);
    }

    /**
     * Gets action 11 together with the original model from showSongOrSelrovexMenu, instead of that
     * action going through handleMenuAction.
     */
    public interface ItemActionListener {
        void onItemAction(int action, Object item);
    }

    /**
     * Wraps handleMenuAction in a posted Runnable with no song callback, so actions 7 and 8
     * started from menus never get one. Because the post runs only after the current click handler
     * returns, the target.dismiss() call that follows each invocation closes the menu before the
     * action begins.
     */
    static void runMenuActionDelayed(int action, Record r, Context context ) {

        // A Handler built with no arguments binds to the calling thread's Looper, so this must be
        // called on a thread that has one, such as the main thread that delivers menu clicks.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                handleMenuAction(action, r, context, null);
            }
        }, 1);
    }

    /**
     * Dispatches on the action code: 1 sing, 2 save for later, 3 song list, 4 open, 5 invite after
     * a public check, 6 edit, 7 share, 9 duet, 10 invite, 12 pin, 13 system share, 14 duet with a
     * type6 of 2. Any other code, 11 included, falls out of the switch and does nothing. Most
     * branches use currentActivity, while 3, 5, 6, 7, 8 and 10 cast context to Activity, so that
     * argument must be an Activity.
     */
    static void handleMenuAction(int action, Record r, Context context, SongCallback songCb  ) {
        Record record = r;

        switch (action) {
            case 1: {
                // sing the song of this record
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The clone is launched with its url, selfie fields and selfieStart
                        // cleared, and the record shown in the menu is left untouched.
                        Record copy = record.clone();
                        copy.url = null;
                        copy.selfieUrl = null;
                        copy.selfieThumbnail = null;
                        copy.selfieStart = 0f;
                        CheckMicroActivity.launchPrepare(copy, currentActivity);
                    }
                }, 200);
                break;
            }

            case 2: {
                // add to the sing-later list
                BaseModel m = record.isMaster ? record : record.song;
                AppConfig.getCurrentProfile().levelSettings.addSong(currentActivity, m, new Playlist.ResultCallback() {
                    @Override
                    public void onResult(boolean result, String error) {
                        if (error == null) {
                            ToastHelper.showSuccessToast(currentActivity, currentActivity.getString(R.string.add_singlater_success));
                        } else {
                            ToastHelper.showErrorToast(currentActivity, error);
                        }
                    }
                });
                break;
            }

            case 3:
                SongListFragment fragment = null;

                // Only records with a positive id open by record. The placeholders from
                // showSongOrSelrovexMenu carry id 0 or -1 and open by their song.
                if (record.getId() > 0) {
                    fragment = SongListFragment.newSongInstance(record);
                } else {
                    fragment = SongListFragment.newRecordingInstance(record.song);
                }
                ActivityFragmentCarrier.openFragment((Activity) context, fragment);
                break;

            case 4:
                // Positive ids open the record page. The id 0 and -1 placeholders open the song
                // page, as in case 3.
                if (record.getId() > 0) {
                    ActivityFragmentCarrier.openRecord(currentActivity, record);
                } else {
                    ActivityFragmentCarrier.openSong(currentActivity, record.song);
                }

                break;

            case 5: {
                // a private record has to be made public before friends are invited
                if (record.isPublic()) {
                    // Here confirmPublicRecord changes record.security right away and asks the
                    // user. The invite screen opens only after the server update succeeds; if the
                    // user cancels, the method returns silently.
                    confirmPublicRecord(record, (Activity) context, new PublicRecordCallback() {
                        @Override
                        public void onPublicRecordResult(Record updated, String error, boolean rejected) {
                            if (rejected) {
                                return;
                            }

                            if (error == null) {

                                CommentTracker.getInstance().track(record);
                                ActivityInviteFriend.startWithCallback(currentActivity, record, new AccountsCallback() {
                                    @Override
                                    public void onAccountsLoaded(Vector<UserProfile> accounts) {
                                        ToastHelper.showSuccessToast(currentActivity, currentActivity.getResources().getString(R.string.message_succeed));
                                        Log.d("devuser", "onAccountSelected: " + accounts.size());
                                    }
                                });

                            } else {
                                // When the server update fails, the security level is set back to
                                // publicSecurityLevel and the server's message is shown.
                                record.security = Record.publicSecurityLevel;
                                ToastHelper.showErrorToast(currentActivity, error);
                            }
                        }
                    });
                } else {
                    // Records that fail isPublic() go straight to the invite screen, with no
                    // dialog and no server update.
                    ActivityInviteFriend.startWithCallback(currentActivity, record, new AccountsCallback() {
                        @Override
                        public void onAccountsLoaded(Vector<UserProfile> accounts) {
                            ToastHelper.showSuccessToast(currentActivity, currentActivity.getResources().getString(R.string.message_succeed));
                            Log.d("devuser", "onAccountSelected: " + accounts.size());
                        }
                    });
                }
                break;
            }


            case 6: {
                EditRecordFragment ef = EditRecordFragment.newInstance(record, (Activity) context);
                ActivityFragmentCarrier.openFragment(currentActivity, ef);
                break;
            }

            case 7: {
                // songCb is always null when this runs from a menu, so onRecordPublished is called
                // only when handleMenuAction is called directly with a callback.
                shareIfOnline(record, (Activity) context, songCb);
                break;
            }

            case 8: {
                handleNoOpAction(record, (Activity) context, songCb);
                break;
            }

            case 9: {
                startDuet(record);
                break;
            }


            case 10: {

                ActivityInviteFriend.start((Activity) context, record);
                break;
            }

            case 12: {
                // toggle the pinned state
                ServerApi2.setPin(currentActivity, record, !record.isPinned, new ServerApi2.ItemCallback() {
                    @Override
                    public void onItem(Record obj, String error) {

                        if (error != null) {
                            ToastHelper.showErrorToast(currentActivity, error);
                        } else {
                            if (obj.isPinned) {
                                ToastHelper.showSuccessToast(currentActivity, currentActivity.getString(R.string.pin_succeed));

                            } else {
                                ToastHelper.showSuccessToast(currentActivity, currentActivity.getString(R.string.message_succeed));
                            }
                            // Posts the updated record on the default EventBus with code 101, so
                            // any subscriber listening for that code can refresh its view of the
                            // record.
                            EventBus.getDefault().post(new ValueHolder(101, obj));
                        }
                    }
                });
                break;
            }

            case 13:
                // The link is built with a null second argument, the same way as in shareSongLink
                // and showShareSheet.
                String link = AppConfig.buildSocialShareUrl(record, null);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, link);
                intent.setType("text/plain");

                // Stored before the chooser opens, so code that runs after the user picks an app
                // can find which record was shared.
                pendingRecord = record;
                Intent chooserIntent;
                // Intent.createChooser with an IntentSender exists only from API 22
                // (LOLLIPOP_MR1). Older devices get a plain chooser, and the selected app is not
                // reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // the receiver is told which app the user picked
                    Intent receiver = new Intent(currentActivity, ApplicationSelectorReceiver.class);
                    receiver.putExtra("mykara_action", "share_record");
                    receiver.putExtra("record_id", "" + record.getId());

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its extras, so the receiver always sees the record id from the
                    // latest share. FLAG_IMMUTABLE keeps the chooser from changing those extras.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    chooserIntent = Intent.createChooser(intent, currentActivity.getResources().getString(R.string.share_more), pendingIntent.getIntentSender());
                } else {
                    chooserIntent = Intent.createChooser(intent, currentActivity.getResources().getString(R.string.share_more));
                }
                // The chooser is started for a result with request code 113, so the result arrives
                // in currentActivity's onActivityResult.
                currentActivity.startActivityForResult(chooserIntent, 113);
                break;

            case 14: {
                // In Java && binds tighter than ||, so this reads (masterRecord set and
                // isPublic()) or (security equals publicSecurityLevel). Either case shows the
                // error and stops.
                if (record.masterRecord != null && record.isPublic()
                        || record.security == Record.publicSecurityLevel) {
                    ToastHelper.showErrorToast(currentActivity, currentActivity.getString(R.string.mess_duet_private));
                    return;
                }
                // When the level check fails, checkLevelOrShowDialog handles the dialog and this
                // branch returns with nothing launched.
                if (!AppConfig.checkLevelOrShowDialog(context)) {
                    return;
                }
                // The clone has its url cleared and type6 set to 2, where startDuet sets 1; the
                // original record is not changed.
                Record copy = record.clone();
                copy.url = null;
                copy.type6 = 2;

                CheckMicroActivity.launchPrepare(copy, currentActivity);

                break;
            }
        }
    }





    /**
     * Shares the record's link through the Facebook ShareDialog. On success it shows a toast and
     * logs the share with logSongShare; an error goes to onShareFailed with the SDK's message, and
     * a cancel does nothing.
     */
    static void shareSongLink(final Record record) {
        CallbackManager callbackManager = CallbackManager.Factory.create();

        ShareDialog shareDialog = new ShareDialog(currentActivity);

        String link = AppConfig.buildSocialShareUrl(record, null);
        Log.d("====share", "" + link);
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .build();

        // Stored before show(), so a result delivered through the static manager reaches the
        // callback registered just below.
        ShareMenuHelper.callbackManager = callbackManager;
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                ToastHelper.showSuccessToast(currentActivity, currentActivity.getResources().getString(R.string.message_succeed));
                logSongShare(record);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                onShareFailed(record, error.getMessage());
            }
        });

        shareDialog.show(linkContent);
    }


    static void onShareFailed(Record record, String message) {
    }


    static void handleNoOpAction(Record record, Activity context, SongCallback afterShare) {

    }


    /**
     * Offline, it shows an error toast and stops. Online, it goes on only when the Facebook
     * ShareDialog can show link content; otherwise it returns without any message. Records that
     * pass isPublic() go through confirmPublicRecord first, and the others share at once.
     */
    static void shareIfOnline(final Record record, final Activity context, final SongCallback songCb) {
        if (NetworkUtils.isConnected(context)) {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                if (record.isPublic()) {
                    confirmPublicRecord(record, context, new PublicRecordCallback() {
                        @Override
                        public void onPublicRecordResult(Record updated, String error, boolean rejected) {
                            if (rejected) {
                                return;
                            }

                            // On success songCb hears about the record before the share dialog
                            // opens. On failure the security level goes back to
                            // publicSecurityLevel and the error is shown.
                            if (error == null) {
                                if (songCb != null) {
                                    songCb.onRecordPublished(record);
                                }
                                shareSongLink(record);
                            } else {
                                record.security = Record.publicSecurityLevel;
                                ToastHelper.showErrorToast(context, error);
                            }
                        }
                    });
                } else {
                    shareSongLink(record);
                }
            }
        } else {
            ToastHelper.showErrorToast(context, context.getString(R.string.internet_offline));
        }
    }

    /**
     * Casts with no check, so any caller throws ClassCastException when currentActivity is not a
     * BaseActivity.
     */
    static BaseActivity getBaseActivity() {
        return (BaseActivity) currentActivity;
    }

    /**
     * Sends the shared URL to ServerApi2.scrapeFacebookId after a successful room share; the reply
     * is ignored.
     */
    public static void logShareUrl(String url) {
        ServerApi2.scrapeFacebookId(url, new ServerApi2.ObjectCallback() {
            @Override
            public void onObject(Object result, String error) {
            }
        });
    }


    /**
     * Runs after a successful record share. It sends a post of type 1 for the record, then passes
     * the same share URL to scrapeFacebookId. Both requests are sent without waiting for each
     * other, and their replies are ignored.
     */
    public static void logSongShare(Record r) {

        ServerApi2.sendPost(currentActivity, r, 1, new ServerApi2.ItemCallback2() {
            @Override
            public void onPostSent(Record record, int postType, String error) {
            }
        });

        String link = AppConfig.buildSocialShareUrl(r, null);
        ServerApi2.scrapeFacebookId(link, new ServerApi2.ObjectCallback() {
            @Override
            public void onObject(Object result, String error) {
            }
        });
    }




    /**
     * Puts the fragment on the base activity in a single back-stack transaction. Pressing back, or
     * popBackStack, then reverses it and runs the pop animations when animate is true.
     */
    static void showFragment(BaseFragment f, boolean animate) {
        FragmentTransaction fragmentTransaction = getBaseActivity().getSupportFragmentManager().beginTransaction();

        if (animate) {
            fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit, R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit);
        }

        // A fragment that is already added is only shown again. Adding it a second time would
        // throw, since a fragment instance can be added only once.
        if (f.isAdded()) {
            fragmentTransaction.show(f);
        } else {
            // android.R.id.content is the activity's root content container, so the fragment
            // covers the whole screen, above the activity's own layout.
            fragmentTransaction.add(android.R.id.content, f);
        }

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The back-stack entry is named after the fragment's simple class name, so two fragments
        // of the same class share one name.
        fragmentTransaction.addToBackStack(f.getClass().getSimpleName());
        fragmentTransaction.commit();
    }

    /**
     * Sets the record's security level before the dialog appears, then waits for one of the two
     * buttons. Cancel sets the level to publicSecurityLevel and reports rejected. Confirm sends
     * the changed record to the server and reports the server's record and error, with rejected
     * set to false.
     */
    static void confirmPublicRecord(final Record record, final Activity activity, final PublicRecordCallback callback) {
        // Because the change comes before the user answers, the record already holds
        // defaultSecurityLevel while the dialog is open and while the update request is pending.
        record.security = Record.defaultSecurityLevel;

        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(activity);

        alertDialog2.setMessage(activity.getResources().getString(R.string.confirm_public_record));
        alertDialog2.setNegativeButton(activity.getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The level is reset before the callback runs, so the callback already sees
                // publicSecurityLevel on the record.
                record.security = Record.publicSecurityLevel;
                callback.onPublicRecordResult(record, null, true);
            }
        });

        alertDialog2.setPositiveButton(activity.getString(R.string.public_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The same record goes in as both arguments, so the update carries the security
                // level set above.
                ServerApi2.updateRecord(activity, record, record, new ServerApi2.ItemCallback() {
                    @Override
                    public void onItem(Record obj, String error) {
                        callback.onPublicRecordResult(obj, error, false);
                    }
                });
            }
        });

        Dialog alert = alertDialog2.create();
        // A dialog that cannot be cancelled ignores back presses and outside touches, so the
        // callback always fires through one of the two buttons.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Wraps the text in a plain-text ACTION_SEND intent and opens the system chooser, titled
     * share_more, from the given activity.
     */
    public static void shareText(String text, Activity context, StatusCallback cb) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");

        Intent chooserIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            chooserIntent = Intent.createChooser(intent, context.getResources().getString(R.string.share_more));
        } else {
            chooserIntent = Intent.createChooser(intent, context.getResources().getString(R.string.share_more));
        }
        context.startActivity(chooserIntent);
    }

    /**
     * Same as showSongMenuWithHeader with isAnnounceBoard set to false.
     */
    public static void showSongMenu(Context context, Record record, SongCallback songCb) {
        ShareMenuHelper.showSongMenuWithHeader(context, record, songCb, false);
    }

    /**
     * Opens the record menu on the given context, which must be an Activity since it is cast and
     * becomes currentActivity. Grid items run the action that the adapter maps to their position.
     * The footer buttons run actions 5, 1, 9 and 13, or just close the menu.
     */
    public static void showSongMenuWithHeader(Context context, Record record, SongCallback songCb, boolean isAnnounceBoard) {
        final Activity activity = (Activity) context;
        currentActivity = activity;

        int size = MenuItemAdapter.countActions(record, isAnnounceBoard);
        // A record with id 0 gets no menu, but only after countActions has already run on it. The
        // id -1 placeholders from showSongOrSelrovexMenu pass this check.
        if (record.getId() == 0) {
            return;
        }

        final GridHolder layout = new GridHolder(size);
        final MenuItemAdapter adapter = new MenuItemAdapter(context, record, isAnnounceBoard);
        OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus target, Object item, View view, int position) {
                // The action is looked up by grid position and posted, then the menu is dismissed,
                // so the action runs with the sheet already closing.
                ShareMenuHelper.runMenuActionDelayed(adapter.getAction(position), record, activity);
                target.dismiss();
            }
        };

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus target, View view) {
                // Footer buttons are matched by view id; any other id is ignored and leaves the
                // menu open.
                int i = view.getId();
                if (i == R.id.imgGift ) {
                    ShareMenuHelper.runMenuActionDelayed(5, record, context);
                    target.dismiss();
                } else if (i == R.id.rlCancel) {
                    target.dismiss();
                } else if (i ==  R.id.imgSing) {
                    ShareMenuHelper.runMenuActionDelayed(1, record, context);
                    target.dismiss();
                } else if (i ==  R.id.imgSingDuet) {
                    ShareMenuHelper.runMenuActionDelayed(9, record, context);
                    target.dismiss();
                } else if (i ==  R.id.imgShareMore) {
                    ShareMenuHelper.runMenuActionDelayed(13, record, context);
                    target.dismiss();
                }
            }
        };

        DialogPlusBuilder builder = DialogPlus.newDialog(context)
                .setContentHolder(layout)
                .setFooter(R.layout.menu_footer)
                .setExpanded(true)
                .setAdapter(adapter)
                .setOnItemClickListener(listener)
                .setOnClickListener(clickListener)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Master records get no header layout; every other record shows menu_header.
        if (!record.isMaster) {
            builder.setHeader(R.layout.menu_header);
        }

        DialogPlus menu = builder.create();
        menu.show();
    }


    /**
     * Shows the room sheet. Its items come from SheetMenu, which fills a frame inside the room
     * header. Selections from SheetMenu and from the footer both go to handlePlaylistMenuAction
     * with this room, and the content grid has a single column with no adapter.
     */
    public static void showPlaylistMenu(Context context, Room room) {
        ShareMenuHelper.currentActivity = (Activity) context;

        SheetMenu sheetMenu = new SheetMenu(context, room);
        sheetMenu.listener = new SheetMenu.ActionListener() {
            @Override
            public void onActionSelected(DialogPlus targetmenu, int action) {
                handlePlaylistMenuAction(action, room, context);
                targetmenu.dismiss();
            }
        };

        final OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus target, View view) {
                int id = view.getId();
                if (id ==  R.id.image_view) {
                    // the tag carries the action of the tapped item
                    if (view.getTag() != null && (view.getTag() instanceof Number)) {
                        int action = ((Number) view.getTag()).intValue();
                        ShareMenuHelper.handlePlaylistMenuAction(action, room, context);
                    }
                    // Tapping the image view always dismisses the menu, even when its tag is
                    // missing or not a Number and no action runs.
                    target.dismiss();
                } else if (id ==  R.id.rlCancel) {
                    target.dismiss();
                } else if (id ==  R.id.imgShareMore) {
                    ShareMenuHelper.handlePlaylistMenuAction(13, room, context);
                    target.dismiss();
                }
            }
        };

        DialogPlusBuilder builder =  DialogPlus.newDialog(context)
               .setContentHolder(new GridHolder(1))
                .setFooter(R.layout.menu_footer)
                .setExpanded(true)
                .setOnClickListener(clickListener)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the header's root layout parameters are dropped until
        // DialogPlus attaches the view.
        View header = inflater.inflate(R.layout.menu_header_room, null);
        FrameLayout itemFrame = header.findViewById(R.id.menu_item_frame);
        sheetMenu.populate(itemFrame);
        builder.setHeader(header);

        // SheetMenu gets the created dialog, so its listener can be handed the sheet to dismiss.
        sheetMenu.target = builder.create();
        sheetMenu.target.show();
    }

    /**
     * Handles room actions: 7 Facebook share, 15 friend picker then invite, 13 system share, 4
     * open the room. Any other code does nothing. It uses currentActivity, so a show method must
     * have set it first.
     */
    static void handlePlaylistMenuAction(final int action, Room room, Context context) {
        if (action == 7) {
            // Creates a new CallbackManager and stores it in the static field, the same way as
            // shareSongLink, before the dialog is shown.
            CallbackManager callbackManager = CallbackManager.Factory.create();
            ShareDialog shareDialog = new ShareDialog(currentActivity);
            String link = AppConfig.buildLiveStreamShareUrl(room);
            Log.d("====share", "" + link);
            final String url = link;
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .build();
            ShareMenuHelper.callbackManager = callbackManager;
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    ToastHelper.showSuccessToast(currentActivity, currentActivity.getResources().getString(R.string.message_succeed));

                    // On success the room URL is also passed on through logShareUrl. Errors and
                    // cancels are ignored here.
                    logShareUrl(url);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            });
            shareDialog.show(linkContent);
        } else if (action == 15) {
            // When the level check fails, no picker opens and no back handler is registered.
            if (!AppConfig.checkLevelOrShowDialog(context)) {
                return;
            }

            // The handler removes itself and clears the static field on first use, so it consumes
            // only one back press and closes the picker fragment through popBackStack.
            backPressListener = new BaseActivity.BackPressHandler() {
                @Override
                public boolean consumeBack() {
                    getBaseActivity().getSupportFragmentManager().popBackStack();
                    getBaseActivity().removeBackPressHandler(backPressListener);
                    backPressListener = null;
                    return true;
                }
            };

            FriendFinderFragment dialog = new FriendFinderFragment();
            // The callback calls onBackPressed on the current activity first. It invites only when
            // at least one account came back, so a null or empty result invites no one.
            dialog.configure(104, new AccountsCallback() {
                @Override
                public void onAccountsLoaded(Vector<UserProfile> accounts) {
                    currentActivity.onBackPressed();
                    if (accounts != null && accounts.size() > 0) {
                        inviteFriendsToRoom(accounts, room);
                    }

                }
            });

            dialog.topOffset = 0;
            dialog.pageKey = room;

            BaseActivity activity = (BaseActivity) currentActivity;
            // In a layout that draws behind the status bar, the picker is pushed down by the
            // status bar height; otherwise its topOffset stays 0.
            if ((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) > 0) {
                dialog.topOffset = ViewUtils.getStatusBarHeight(activity);
            }
            // The back handler is registered before the fragment is shown, so it is already in
            // place for the first back press once the picker is on screen.
            getBaseActivity().addBackPressHandler(backPressListener);
            showFragment(dialog, true);
        } else if (action == 13) {
            String link = AppConfig.buildLiveStreamShareUrl(room);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The link travels as EXTRA_TEXT, with the share string as subject and chooser title.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, currentActivity.getString(R.string.share));
            intent.putExtra(android.content.Intent.EXTRA_TEXT, link);
            currentActivity.startActivity(Intent.createChooser(intent, currentActivity.getString(R.string.share)));
        } else if (action == 4) {
            ActivityFragmentCarrier.openRoom(currentActivity, room);
        }
    }

    /**
     * Copies the selected accounts into an ArrayList for ServerApi.inviteFriendsToRoom. When the
     * status arrives, it dismisses the progress dialog and shows an error toast for a non-null
     * message, or a success toast otherwise.
     */
    public static void inviteFriendsToRoom(Vector<UserProfile> accounts, Room room) {
        ArrayList<UserProfile> selectedFriends = new ArrayList<>();
        // addAll throws NullPointerException on a null vector. The action 15 callback passes only
        // non-empty ones.
        selectedFriends.addAll(accounts);

        BaseActivity activity = ((BaseActivity) currentActivity);
        activity.releaseProgressDialog();
        StatusCallback cb = new StatusCallback() {
            @Override
            public void onStatus(int status, String message) {
                getBaseActivity().dismissProgressDialog();
                if (message != null) {
                    ToastHelper.showErrorToast(currentActivity, message);
                } else {
                    ToastHelper.showSuccessToast(currentActivity, currentActivity.getString(R.string.success));
                }
            }
        };
        ServerApi.inviteFriendsToRoom(currentActivity, room, selectedFriends, cb);
    }

    /**
     * Shows the room menu built from MenuItemAdapter. Grid items run the action the adapter maps
     * to their position through handlePlaylistMenuAction, the footer share button runs action 13,
     * and cancel just closes the menu.
     */
    public static void showRoomMenu(Context context, Room room) {
        ShareMenuHelper.currentActivity = (Activity) context;

        new GridHolder(2);
        MenuItemAdapter adapter = new MenuItemAdapter(context, room);
        OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus target, Object item, View view, int position) {
                handlePlaylistMenuAction(adapter.getAction(position), room, context);
                target.dismiss();
            }
        };

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus target, View view) {
                int id = view.getId();
                if (id ==  R.id.imgShareMore) {
                    ShareMenuHelper.handlePlaylistMenuAction(13, room, context);
                    target.dismiss();
                }
                else if (id ==  R.id.rlCancel) {
                    target.dismiss();
                }
            }
        };

        DialogPlusBuilder builder = DialogPlus.newDialog(context)
                .setFooter(R.layout.menu_footer)
                .setExpanded(true)
                .setAdapter(adapter)
                .setOnItemClickListener(listener)
                .setOnClickListener(clickListener)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // The room header is always set here, unlike the record menu, which skips it for master
        // records.
        builder.setHeader(R.layout.menu_header_room);

        DialogPlus menu = builder.create();
        menu.show();
    }

    /**
     * Builds a placeholder Record to drive the adapter: id -1 for a record, 0 otherwise. The
     * menu has 4 items for a record and 3 otherwise. Only a Song model is attached to the
     * placeholder.
     */
    public static void showSongOrSelrovexMenu(final Context context, BaseModel baseModel, boolean isRecord, final ItemActionListener listener) {
        final BaseModel model = baseModel;
        final Activity activity = (Activity) context;
        currentActivity = activity;

        int size = 3;
        if (isRecord) {
            size = 4;
        }

        final GridHolder layout = new GridHolder(size);
        // placeholder record that carries the model into the menu actions
        final Record record = new Record();
        if (model instanceof Song) {
            record.song = (Song) model;
            record.setId((isRecord) ? -1 : 0);
        } else if (model instanceof Record) {
            record.setId((isRecord) ? -1 : 0);
        }
        // The adapter is built from the placeholder, so its items depend on the id of -1 or 0, not
        // on the model itself.
        final MenuItemAdapter adapter = new MenuItemAdapter(context, record, false);
        OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus target, Object item, View view, int position) {
                int action = adapter.getAction(position);
                // With a listener present, action 11 goes to it with the original model. Without
                // one, action 11 falls through to handleMenuAction, which has no case for it.
                if (listener != null && action == 11) {
                    listener.onItemAction(action, model);
                } else if (model instanceof Song) {
                    // For a Song model the actions run on the placeholder, so actions 3 and 4 open
                    // the song rather than a record. When the model is neither a Song nor a
                    // Record, the menu closes and nothing runs.
                    ShareMenuHelper.runMenuActionDelayed(adapter.getAction(position), record, activity);
                } else if (model instanceof Record) {
                    // A Record model runs its actions on the real record, not on the
                    // placeholder.
                    ShareMenuHelper.runMenuActionDelayed(adapter.getAction(position), (Record) model, activity);
                }

                target.dismiss();
            }
        };

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus target, View view) {
                int id = view.getId();
                if (id ==  R.id.rlCancel) {
                    target.dismiss();
                } else if (id ==  R.id.imgSing) {
                    // The footer's sing and duet buttons always use the placeholder, even for a
                    // Record model, which leaves its song field null.
                    ShareMenuHelper.runMenuActionDelayed(1, record, context);
                    target.dismiss();
                } else if (id ==  R.id.imgSingDuet) {
                    ShareMenuHelper.runMenuActionDelayed(9, record, context);
                    target.dismiss();
                }
            }
        };

        DialogPlusBuilder builder =  DialogPlus.newDialog(context)
                .setContentHolder(layout)
                .setFooter(R.layout.menu_footer)
                .setExpanded(true)
                .setAdapter(adapter)
                .setOnItemClickListener(itemClickListener)
                .setOnClickListener(clickListener)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Only the selrovex form, when isRecord is false, gets a header.
        DialogPlusBuilder menuBuilder = (isRecord)
                ? builder
                : builder.setHeader(R.layout.menu_header_selrovex);

        DialogPlus dialog = menuBuilder.create();
        dialog.show();
    }

    /**
     * Shows the caller's holder as a bottom sheet that cannot be cancelled, so only its cancel,
     * postcard and more buttons close it. This method does not set currentActivity, except when
     * the postcard button is pressed.
     */
    public static DialogPlus showShareSheet(Context context, final Record record, Holder holder) {
        final Activity activity = (Activity) context;

        CallbackManager callbackManager = CallbackManager.Factory.create();

        ShareDialog shareDialog = new ShareDialog(activity);

        final String link = AppConfig.buildSocialShareUrl(record, null);
        Log.d("====share", "" + link);

        // This replaces any manager stored by an earlier share, so results still due to an earlier
        // dialog no longer reach it.
        ShareMenuHelper.callbackManager = callbackManager;
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                logSongShare(record);
            }

            @Override
            public void onError(FacebookException error) {
                onShareFailed(record, error.getMessage());
            }

            @Override
            public void onCancel() {
            }
        });


        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus target, View view) {
                int id = view.getId();
                if (id ==  R.id.lnCancel) {
                    target.dismiss();
                } else if (id ==  R.id.lnPostcard) {
                    // Set here because action 5 in handleMenuAction shows toasts and starts the
                    // invite screen through currentActivity, which this method otherwise leaves
                    // alone.
                    currentActivity = (Activity) context;
                    runMenuActionDelayed(5, record, context);
                    target.dismiss();
                } else if (id ==  R.id.lnMore) {
                    // Shares the link built when the sheet was created, through the system
                    // chooser, without reporting which app was chosen.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, link);
                    intent.setType("text/plain");

                    Intent chooserIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        chooserIntent = Intent.createChooser(intent, activity.getResources().getString(R.string.share_more));
                    } else {
                        chooserIntent = Intent.createChooser(intent, activity.getResources().getString(R.string.share_more));
                    }
                    activity.startActivity(chooserIntent);
                    target.dismiss();
                }
            }
        };


        DialogPlus menu = DialogPlus.newDialog(activity)
                .setContentHolder(holder)
                .setGravity(Gravity.BOTTOM)
                .setCancelable(false)
                .setExpanded(true)
                .setOnClickListener(clickListener)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .create();
        menu.show();

        // The dialog is returned so the caller can dismiss it, since it cannot be cancelled.
        return menu;
    }


    /**
     * Prepares a duet copy with its url cleared and type6 set to 1, and launches it after 200 ms.
     * Until help topic 1001 has been seen, it shows that help first and starts the duet only if
     * the topic counts as seen once the help is dismissed.
     */
    static void startDuet(final Record record) {
        final Record copy = record.clone();
        copy.url = null;
        // Song, caption and name are copied over again after clone, so the copy holds the same
        // values as the record whatever clone itself copies.
        copy.song = record.song;
        copy.type6 = 1;
        copy.caption = record.caption;
        copy.name = record.name;

        // the duet help is shown once before the first duet
        if (HelpInteractionActivity.isHelpSeen(currentActivity, "1001")) {
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                public void run() {
                    CheckMicroActivity.launchPrepare(copy, currentActivity);
                }
            }, 200);
        } else {
            String label = currentActivity.getString(R.string.help_duet);
            String url = AppConfig.getDuetHelpUrl();

            HelpInteractionActivity.launchWithListener(currentActivity, "1001", label, url,
                    new HelpInteractionActivity.DismissListener() {
                        @Override
                        public void onDismiss(String topic, boolean watched) {
                            // The call repeats with the original record, so a fresh copy is made
                            // and the seen branch runs. If the topic is still unseen, nothing
                            // happens and the loop cannot repeat.
                            if (HelpInteractionActivity.isHelpSeen(currentActivity, topic)) {
                                startDuet(record);
                            }
                        }
                    });
        }
    }



}
