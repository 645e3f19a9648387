/*
 * Shows an event registration form and turns the user's social actions for that event into a list
 * of typed action records that are sent to the server with the form. The static event must be set
 * by newInstance before the fragment attaches, because onAttach uses it to seed the registration
 * and the records from the stored campaign entry. onAttach then overlays Facebook account data and
 * share history from a local file, and onCreateView builds the list adapter and share dialog that
 * later methods rely on. Item taps and share results go through addRecord, and requestType decides
 * whether activity results reach the login helper or the share callback manager.
 */
package app.event3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

import app.auth.AuthHandler;
import app.auth.FbProfile;
import app.config.StoragePaths;
import app.event.ValueHolder;
import app.json.SafeJsonObject;
import login.FacebookHelper;
import app.model2.Campaign;
import app.model2.Event;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile3;
import v9.AppConfig;
import app.system.AppUtils;
import app.comment.CommentTracker;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import com.dd.plist.NSNumber;

public class EventRegisterFragment extends BaseFragment implements View.OnClickListener, ActivityFragmentCarrier.CarrierListener {

    /**
     * Static, so every instance shares it; newInstance overwrites it, and nearly every method
     * reads it, which makes a null here fail at attach.
     */
    static Event event;

    /**
     * Created in onAttach; showProgress and hideProgress do nothing while it is null.
     */
    LoadingDialog progressDialog;

    /**
     * Set in onCreateView from the tracker; the methods that choose a record read the tracker into
     * locals of the same name instead.
     */
    Record performance;

    Activity activity;
    /**
     * name, phone and address keep the form values from the last submitRegistration call.
     */
    String name;
    String phone;
    String address;

    // Facebook app props
    private String appLink;
    /**
     * Set with appLink in onCreateView from the fan page settings; appLink is the URL
     * openEventPage opens.
     */
    private String appImageUrl;

    /**
     * Built in onCreateView for the host activity; each share method registers shareCallback on it
     * with a new CallbackManager before showing content.
     */
    private ShareDialog shareDialog;

    private ImageView backButton;
    HelveticaNeueLightTextView doneButton;

    /**
     * Exposes nameInput, telInput and addressInput, which the form is read from, and the readOnly
     * flag used for ended events.
     */
    RegisterSectionAdapter adapter;

    /**
     * Routes onActivityResult: 1 sends results to connector, 2 to callbackManager; any other
     * value, such as the 7 set by shareAppLink, forwards to neither.
     */
    int requestType;
    CallbackManager callbackManager;

    private FacebookHelper connector;

    private String logTag = "=======" + RegisterEventsFragment.class.getSimpleName();

    /**
     * The profile sent to the server; seeded in onAttach, with its Facebook fields replaced by the
     * saved file or a fresh login.
     */
    UserProfile3 registration = new UserProfile3();
    /**
     * Each element holds an int "type" and an int "did"; created in onAttach, so addRecord and the
     * checks below need the fragment attached.
     */
    Vector<SafeJsonObject> records;
    Object pendingResult;

    // stored info
    Vector<String> shareTargets = new Vector<String>();
    /**
     * shareTargets and shareIds are written to eventfb.inf by saveSavedState and appended to by
     * loadSavedState; shareIds gains the record id after each successful profile share.
     */
    Vector<Long> shareIds = new Vector<Long>();
    /**
     * Chooses which records onShareResult adds: 1 or 2 adds types 2 and 3, 5 or 6 adds 5 and 6, 7
     * or 8 adds 8 and 9; 3 is set for invites, whose result is handled in their own callback.
     */
    int shareType;

    /**
     * True finishes the host activity after a successful submit; false closes only this fragment.
     */
    public boolean finishOnDone = true;

    /**
     * Replaces the tracked performance with a fresh Record and stores the event in the shared
     * static field that onAttach reads.
     */
    public static EventRegisterFragment newInstance(Event event) {
        CommentTracker.getInstance().setPerformance(new Record());
        EventRegisterFragment f = new EventRegisterFragment();
        EventRegisterFragment.event = event;
        return f;
    }

    /**
     * Shown when a profile share has no record; the positive button opens RegisterEventsFragment
     * for the same event with the flag false.
     */
    private void showRegisterPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.mess_have_to_regist_a_record));
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.noti_reg_done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityFragmentCarrier.showFragment(activity, RegisterEventsFragment.newInstance(event, false));

                dialog.dismiss();
            }
        });

        builder.create().show();
    }


    /**
     * Rejects null, empty and leading-space values, e.g. " Ann" fails while "Ann " passes; a
     * rejected value shows msg and returns false.
     */
    private boolean validateField(String str, String msg) {
        if (str == null || str.length() == 0 || str.startsWith(" ")) {
            ToastHelper.showSuccessToast(getActivity(), msg);
            return false;
        }

        return true;
    }

    /**
     * Sets requestType to 1 before logging in so onActivityResult hands the login result to
     * connector. On success the account id and name go into registration, are written to
     * eventfb.inf for the next attach, and the list is rebound to show them; a cancel does
     * nothing.
     */
    void fetchFacebookInfo() {
        if (NetworkUtils.isOnline(getActivity())) {
            requestType = 1;

            connector = new FacebookHelper(getActivity());
            connector.login(new AuthHandler.LoginListener() {
                @Override
                public void onLoginCancel() {
                }

                @Override
                public void onLoginSuccess(FbProfile profile) {
                    registration.fbIdentifier = profile.getId();
                    registration.fbUsername = profile.getName();

                    saveSavedState();
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onLoginError(String msg) {
                    ToastHelper.showSuccessToast(getActivity(), msg);
                }
            });
        } else {
            ToastHelper.showSuccessToast(getActivity(), getResources().getString(R.string.internet_offline));
        }


    }

    /**
     * Acts only for ended events: hides the done button and switches the adapter to read-only so
     * the form cannot be edited or submitted.
     */
    void refreshAdapterState() {
        if (!event.isEnded()) {
            return;
        }

        doneButton.setVisibility(View.GONE);
        adapter.readOnly = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Dispatches on the item's "type" after requiring a Facebook account, so no action is taken or
     * recorded while fbIdentifier is empty. Types 2 and 3 share the profile link, 5 and 6 the
     * event link, 8 and 9 the app link.
     */
    public void onItemClicked(SafeJsonObject item) {
        if (registration == null) return;

        if (!isFbConnected()) {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.noti_events_not_fb_connect));
            return;
        }

        int type = item.readInt("type");

        if (type == 1) {
            openEventPage();
        } else if (type == 10) {
            openFbProfile();
        } else if (type == 2) {
            shareProfileLink();
        } else if (type == 3) {
            shareProfileLink();
        } else if (type == 4) {
            shareAppInvite();
        } else if (type == 5) {
            shareEventLink();
        } else if (type == 6) {
            shareEventLink();
        } else if (type == 7) {
            openMarket();
        } else if (type == 8) {
            // App-link shares record their type as soon as the dialog is requested; addRecord
            // still drops the type unless event.actions lists it.
            shareAppLink();
            addRecord(8, 0);
        } else if (type == 9) {
            shareAppLink();
            addRecord(9, 0);
        }
    }

    /**
     * Records type 7 before the store page is opened.
     */
    void openMarket() {
        addRecord(7, 0);

        Uri uri = Uri.parse("market://details?id=com.tortefen.mykara");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Reads a loosely typed bundle value as a flag: a Number or a String parsing to 1 is true, a
     * Boolean is used as is, and a missing value, any other type or a thrown error gives false.
     * For example 1 and "1" are true, 2 is false.
     */
    boolean readBundleFlag(Bundle b, String key) {
        boolean flag = false;
        try {
            Object o = b.get(key);
            if (o == null) return false;
            if (o instanceof Number) {
                int n = ((Number) o).intValue();
                flag = n == 1;
            } else if (o instanceof Boolean) {
                flag = (Boolean)o;
            } else if (o instanceof String) {
                int n = AppHelper.parseIntSafe((String)o);
                flag = n == 1;
            }
        } catch (Throwable E) {

        }

        return flag;
    }

    /**
     * Builds the invite link with the current user's id as sharer when the id is positive, sets
     * requestType 2 so the invite result reaches callbackManager, and shows the invite only when
     * AppInviteDialog.canShow() allows; the request state is set even when it does not show.
     */
    void shareAppInvite() {
        String link = AppConfig.getFacebookInviteLink();
        String image = AppConfig.getFacebookInvitePreviewImage();

        if (AppConfig.getCurrentProfile().user.getId() > 0) {
            // Joins with "?" when the link has no query yet and "&" otherwise: with user id 42,
            // "L" becomes "L?sharer=42" and "L?a=b" becomes "L&sharer=42".
            if (link.indexOf("?") == -1)
                link = String.format("%s?sharer=%d", link, (int) AppConfig.getCurrentProfile().user.getId());
            else
                link = String.format("%s&sharer=%d", link, (int) AppConfig.getCurrentProfile().user.getId());
        }

        requestType = 2;
        shareType = 3;
        callbackManager = CallbackManager.Factory.create();

        if(AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(link)
                    .setPreviewImageUrl(image)
                    .build();
            AppInviteDialog inviteDialog = new AppInviteDialog(activity);

            // A result whose completion value matches the cancel value, ignoring case, is dropped;
            // otherwise type 4 is recorded only when the did-complete entry reads as true through
            // readBundleFlag.
            inviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result invitationResult) {
                    if(invitationResult != null && invitationResult.getData() != null) {
                        String act = invitationResult.getData().getString(AppConfig.getFacebookCompletedKey());

                        if (act != null && act.equalsIgnoreCase(AppConfig.getFacebookCancelValue())) {
                            return;
                        }

                        boolean didComplete = readBundleFlag(invitationResult.getData(), AppConfig.getFacebookDidCompleteValue());
                        if (didComplete) {
                            addRecord(4, 0);
                        }
                    }
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {

                }
            });

            inviteDialog.show(content);
        }

    }

    /**
     * True only for a non-null, non-empty fbIdentifier, so the empty strings set by clearFbInfo
     * count as not connected.
     */
    boolean isFbConnected() {
        if (registration != null && registration.fbIdentifier != null && registration.fbIdentifier.length() > 0) return true;
        return false;
    }

    /**
     * Compares by size and by whether each record's type appears among the entry's done actions;
     * order and "did" counts are ignored. Records of types [2, 5] against [5, 2] match, and so do
     * [2, 2] against [2, 5]. The entry must exist; handleBack calls this only after finding a
     * saved registration in it.
     */
    boolean recordsUnchanged() {
        Campaign entry = AppConfig.getCurrentProfile().findEntry(event);
        if (records.size() != entry.didActions.size()) return false;

        for (SafeJsonObject record : records) {
            int recordType = record.readInt("type");
            boolean exists = false;
            for (SafeJsonObject doneAction : entry.didActions) {
                int doneType = doneAction.readInt("type");
                if (recordType == doneType) {
                    exists = true;
                    break;
                }
            }

            if (!exists)
                return false;
        }

        return true;
    }

    /**
     * Opens appLink from onCreateView in a view intent and then records type 1, so onCreateView
     * must have run first.
     */
    void openEventPage() {
        if (isFbConnected() == false) {
            ToastHelper.showSuccessToast(activity, getString(R.string.noti_events_not_fb_connect));
            return;
        }

        Intent intent;
        boolean installed = AppHelper.isFacebookInstalled(activity);
        if (installed) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
        }
        startActivity(intent);

        addRecord(1, 0);
    }

    /**
     * Reads the layout saveSavedState writes: version, share target count and strings, share id
     * count and longs, then the Facebook name and id. A missing file returns at once and versions
     * other than 1 are ignored. Values are appended to the vectors, and because this runs last in
     * onAttach, the file's Facebook account replaces the one taken from the campaign entry.
     */
    void loadSavedState() {
        DataReader reader = FileUtils.readFile(StoragePaths.mykaraDir, "eventfb.inf");
        if (reader == null) return;
        int version = reader.readInt();

        if (version == 1) {
            int count = reader.readInt();
            for (int i = 0; i < count; i++) {
                String s = reader.readString();
                shareTargets.add(s);
            }

            count = reader.readInt();
            for (int i = 0; i < count; i++) {
                long value = reader.readLong();
                shareIds.add(value);
            }

            registration.fbUsername = reader.readString();
            registration.fbIdentifier = reader.readString();
        }
    }

    /**
     * Only types listed in event.actions are recorded. A type already present is left alone when
     * did is 0. When did is positive, a second record carrying the summed count is appended, and
     * the earlier record stays in the list. Only a brand-new type pushes the whole list into the
     * campaign entry, when there is one; without an entry the records stay local until they are sent.
     */
    void addRecord(int type, int did) {
        if (eventAllowsType(type) == false) return;

        boolean newFlag = true;
        // Only the first record with a matching type is examined. With {type 5, did 2} present,
        // addRecord(5, 3) appends {type 5, did 5}; a later addRecord(5, 1) again sums from the
        // first record and appends {type 5, did 3}.
        for (int i = 0; i < records.size(); i++) {
            SafeJsonObject record = records.elementAt(i);
            int recordType = record.readInt("type");

            if (recordType == type) {
                if (did > 0) {
                    int didCount = record.readInt("did");
                    didCount += did;

                    SafeJsonObject summedRecord = new SafeJsonObject();
                    summedRecord.putSafe(new NSNumber(type), "type");
                    summedRecord.putSafe(new NSNumber(didCount), "did");
                    newFlag = false;
                    records.add(summedRecord);
                } else { // no more updates
                    newFlag = false;
                }

                break;
            }
        }

        if (newFlag) {
            SafeJsonObject record = new SafeJsonObject();
            record.putSafe(new NSNumber(type), "type");
            record.putSafe(new NSNumber(did), "did");
            records.add(record);

            // records must contain previous actions
            Campaign entry = AppConfig.getCurrentProfile().findEntry(event);
            // The whole vector is passed to the entry, not only the record just added.
            if (entry != null)
                entry.addDidActions(records);
        }
    }

    /**
     * Reads and validates the form, with the address required only for Vietnamese profiles, and
     * copies it into registration. An event already held in the current profile is sent with
     * registerForEvent as an update, others with postActions; both send the records list. Success
     * posts ValueHolder(20) on the EventBus and then finishes the activity or closes the fragment
     * by finishOnDone, while an error message is shown as a toast.
     */
    void submitRegistration() {
        name = adapter.nameInput.getText().toString();
        phone = adapter.telInput.getText().toString();
        address = adapter.addressInput.getText().toString();

        if (!validateField(name, getResources().getString(R.string.noti_reg_check_name)))
            return;

        if (!validateField(phone, getResources().getString(R.string.noti_reg_check_tel)))
            return;

        if (AppConfig.getCurrentProfile().isVietnamese()) {
            if (!validateField(address, getResources().getString(R.string.noti_reg_check_address)))
                return;
        }

        registration.username = name;
        registration.tel = phone;
        registration.setAddress(address);

        // The performance comes from the tracker when it has a positive id, otherwise from the
        // saved registration. If neither applies, an empty Record is used, so
        // registration.record is never null when sent.
        Record performance = CommentTracker.getInstance().getPerformance();
        if (performance != null && performance.getId() > 0) {
            registration.record = performance;
        } else {
            Campaign entry = AppConfig.getCurrentProfile().findEntry(event);
            if (entry != null && entry.register != null && entry.register.record != null && entry.register.record.getId() > 0) {
                registration.record = entry.register.record;
            }
        }
        // Runs after both lookups, so a record carried over from onAttach or onResume survives
        // when neither lookup applies.
        if (registration.record == null) registration.record = new Record();


        if (AppConfig.getCurrentProfile().containsEvent(event)) { // update
            showProgress();
            ServerApi2.registerForEvent(requireActivity(), event, registration, records, new ServerApi2.EventCallback() {
                @Override
                public void onEventRegister(Event entry, UserProfile3 profile, String err) {
                    // This callback moves its UI work onto the main thread; the postActions
                    // callback below touches the dialog and toasts directly.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            if (err == null) {
                                EventBus.getDefault().post(new ValueHolder(20));
                                if (finishOnDone) activity.finish();
                                else closeFragment(true);
                            } else {
                                ToastHelper.showSuccessToast(activity, err);
                            }
                        }
                    });
                }
            });
        } else {
            showProgress();
            ServerApi2.postActions(requireActivity(), event, registration, records, new ServerApi2.ActionCallback() {
                @Override
                public void onEventResult(Event eventEntry, UserProfile3 profile, String err) {
                    hideProgress();
                    if (err == null) {
                        EventBus.getDefault().post(new ValueHolder(20));
                        // Shown against MainActivity.getInstance() rather than this fragment's
                        // activity, which the next line may finish.
                        ToastHelper.showErrorToast(MainActivity.getInstance(), getResources().getString(R.string.noti_events_register_success));
                        if (finishOnDone) activity.finish();
                        else closeFragment(true);
                    } else {
                        ToastHelper.showSuccessToast(activity, err);
                    }
                }
            });

        }
    }


    /**
     * Opens the edit form for the shared event, passing true when a campaign entry already exists,
     * and hands it this fragment's host activity.
     */
    public void openEditForm() {
        Campaign entry = AppConfig.getCurrentProfile().findEntry(event);
        RegisterEventsFragment f = RegisterEventsFragment.newInstance(EventRegisterFragment.event, entry != null);
        f.hostActivity = activity;
        ActivityFragmentCarrier.showFragment(activity, f);
    }

    /**
     * Dismisses only a dialog that is showing, so calling it twice does no harm.
     */
    public void hideProgress () {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Field order must match loadSavedState exactly; the writer starts with a size of 5 * 1024 =
     * 5120. The version written is 1, the only one the reader accepts.
     */
    void saveSavedState() {
        HttpResponse writer = new HttpResponse(5 * 1024);

        writer.writeInt(1);
        writer.writeInt(shareTargets.size());
        for (int i = 0; i  < shareTargets.size(); i++) {
            writer.writeString(shareTargets.elementAt(i));
        }

        writer.writeInt(shareIds.size());
        for (int i = 0; i  < shareIds.size(); i++) {
            writer.writeLong(shareIds.elementAt(i));
        }

        writer.writeString(registration.fbUsername);
        writer.writeString(registration.fbIdentifier);

        FileUtils.writeFile(writer, StoragePaths.mykaraDir, "eventfb.inf");
    }

    /**
     * Adds the sharer id like shareAppInvite and shows a link share with a fixed quote when
     * ShareDialog can show it. The link is also passed to ServerApi2.scrapeFacebookId whether or
     * not the dialog shows, and that reply is ignored.
     */
    void shareAppLink() {
        String link = AppConfig.getFacebookInviteLink();
        SessionManager profile = AppConfig.getCurrentProfile();

        if (profile.user.getId() > 0) {
            if (link.indexOf("?") > 0)
                link = String.format("%s&sharer=%d", link, (int) profile.user.getId());
            else
                link = String.format("%s?sharer=%d", link, (int) profile.user.getId());
        }

        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .setQuote("Karaoke Free - Sing Karaoke on Youtube with MyKara")
                .build();

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            callbackManager = CallbackManager.Factory.create();
            shareDialog.registerCallback(callbackManager, shareCallback);

            // request and type
            requestType = 7;
            shareDialog.show(linkContent);
        }

        ServerApi2.scrapeFacebookId(link, new ServerApi2.ObjectCallback() {
            @Override
            public void onObject(Object o, String err) {
            }
        });
    }

    void shareEventLink() {
        if (!isFbConnected()) {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.noti_events_not_fb_connect));
            return;
        }

        // With event url U, event id 7 and user id 42 the link is "U?e_id=7&sharer=42"; a user id
        // of 0 or less leaves out the sharer part.
        SessionManager profile = AppConfig.getCurrentProfile();
        String link;
        if (profile.user.getId() > 0)
            link = String.format("%s?e_id=%d&sharer=%d", event.url, event.getId(), profile.user.getId());
        else
            link = String.format("%s?e_id=%d", event.url, event.getId());

        // requestType 2 routes the share result to callbackManager, and shareType 5 makes
        // onShareResult record types 5 and 6.
        requestType = 2;
        shareType = 5;

        callbackManager = CallbackManager.Factory.create();
        shareDialog.registerCallback(callbackManager, shareCallback);

        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    /**
     * Needs a registration record with a non-zero id; otherwise the register prompt is shown
     * instead. shareType 1 makes a successful share store the record id and record types 2 and 3.
     */
    void shareProfileLink() {
        if (registration.record == null || registration.record.getId() == 0) {
            showRegisterPrompt();
            return;
        }

        String strLink = AppConfig.buildSocialShareUrl(registration.record, AppConfig.getCurrentProfile().user);

        requestType = 2;
        shareType = 1;
        pendingResult = null;

        callbackManager = CallbackManager.Factory.create();
        shareDialog.registerCallback(callbackManager, shareCallback);

        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(strLink))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    /**
     * Copies the name and phone from the form, then compares Facebook id, name and phone with the
     * saved registration; the address is not compared. A difference opens a dialog where button 1
     * submits and button 2 leaves, and returns without finishing. Otherwise changed records are
     * sent with registerForEvent in the background while the activity finishes at once, so that
     * reply arrives after the screen closes. With no saved registration the activity just
     * finishes.
     */
    public boolean handleBack() {
        Campaign entry = AppConfig.getCurrentProfile().findEntry(event);
        UserProfile3 savedProfile = null;
        if (entry != null && entry.register != null)
            savedProfile = entry.register;

        registration.username = adapter.nameInput.getText().toString();
        registration.tel = adapter.telInput.getText().toString();

        if (savedProfile != null) {
            if (AppHelper.equalsNullable(savedProfile.fbIdentifier, registration.fbIdentifier) == false ||
                    AppHelper.equalsNullable(savedProfile.username, registration.username) == false ||
                    AppHelper.equalsNullable(savedProfile.tel, registration.tel) == false) {

                AppHelper.showDialogOnUiThread(activity, "", activity.getString(R.string.noti_events_data_changed_warn),
                        activity.getString(R.string.yes),
                        activity.getString(R.string.no),
                        new AppHelper.ButtonCallback() {
                            @Override
                            public void onButtonClick(int btnId) {
                                if (btnId == 1) {
                                    submitRegistration();
                                } else if (btnId == 2) {
                                    if (finishOnDone) activity.finish();
                                    else closeFragment(true);
                                }
                            }
                        });
                return true;
            }

            if (!recordsUnchanged()) {
                ServerApi2.registerForEvent(requireActivity(), event, registration, records, new ServerApi2.EventCallback() {
                    @Override
                    public void onEventRegister(Event event, UserProfile3 profile, String err) {
                        if (err == null) {
                            EventBus.getDefault().post(new ValueHolder(20));
                            // The entry's done actions are updated only after the server accepts
                            // the records.
                            entry.addDidActions(records);
                        }
                    }
                });
            }
        }
        activity.finish();
        return true;
    }

    /**
     * Keeps the dialog returned by showNewLoading(false), and does nothing while one is already
     * showing.
     */
    public void showProgress () {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = progressDialog.showNewLoading(false);
        }
    }

    /**
     * Runs handleBack and returns true, so back is consumed here and the host does not handle it
     * further.
     */
    @Override
    public boolean onBackPressed() {
        handleBack();
        return true;
    }

    /**
     * Sends the result only to the handler that requestType names, so a login result is not
     * delivered to the share callbacks or the reverse.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (connector != null && requestType == 1) {
            connector.onActivityResult2(requestCode, resultCode, data);
        }
        if (callbackManager != null && requestType == 2)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Android recreates fragments through this no-argument constructor; the event comes from the
     * static field, not from arguments.
     */
    public EventRegisterFragment() {

    }

    /**
     * The context is cast to Activity and kept for dialogs, toasts and finishing. The registration
     * is taken from the campaign entry's saved registration, or from the profile's current mode
     * when there is none; only the entry supplies a record, and a new Record fills the gap.
     * records starts as a copy of the entry's done actions before loadSavedState overlays the
     * file.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


        activity = (Activity)context;
        progressDialog = new LoadingDialog(activity);


        SessionManager userProfile = AppConfig.getCurrentProfile();
        Campaign entry = AppConfig.getCurrentProfile().findEntry(event);
        if (entry != null && entry.register != null) {
            this.registration.username = entry.register.username;
            this.registration.fbUsername = entry.register.fbUsername;
            this.registration.fbIdentifier = entry.register.fbIdentifier;
            this.registration.tel = entry.register.tel;
            this.registration.record = entry.register.record;
        } else if (userProfile.currentMode != null) {
            this.registration.username = userProfile.currentMode.username;
            this.registration.fbUsername = userProfile.currentMode.fbUsername;
            this.registration.fbIdentifier = userProfile.currentMode.fbIdentifier;
            this.registration.tel = userProfile.currentMode.tel;
        }

        if (registration.record == null) registration.record = new Record();
        records = new Vector<SafeJsonObject>();
        if (entry != null && entry.didActions != null) {
            records.addAll(entry.didActions);
        }

        loadSavedState();
    }

    /**
     * Back runs the same path as the back key; done hides the keyboard before submitting; change
     * account asks before reconnecting.
     */
    @Override
    public void onClick(View view) {
        int widgetId = view.getId();

        if (widgetId == R.id.imgBack) {
            handleBack();
        } else if (widgetId == R.id.tvDone) {
            AppUtils.hideKeyboard(activity, null);
            submitRegistration();
        } else if (widgetId == R.id.tvChangeAccount) {
            showChangeAccountDialog();
        }
    }


    /**
     * The adapter is read back from the list for later use. The done button is relabelled as an
     * update when a campaign entry exists. The share dialog and fan page URLs are created here, so
     * the share methods and openEventPage need the view first, and an ended event turns the form
     * read-only.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_events_register, null);

        final ListView listView =  view.findViewById(R.id.listRegisterItems);

        RegisterSectionAdapter a = new RegisterSectionAdapter(this);

        listView.setAdapter(a);
        listView.setDividerHeight(0);

        adapter = (RegisterSectionAdapter) listView.getAdapter();

        backButton = view.findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);

        doneButton = view.findViewById(R.id.tvDone);
        doneButton.setOnClickListener(this);

        if (AppConfig.getCurrentProfile().findEntry(event) != null) {
            doneButton.setText(getResources().getString(R.string.noti_events_update_change));
        }

        // init fb controls

        shareDialog = new ShareDialog(activity);
        appLink = AppConfig.getFbFanpageUrl();
        appImageUrl = AppConfig.getFbFanpageAppUrl();
        performance = CommentTracker.getInstance().getPerformance();

        if (event.isEnded()) {
            refreshAdapterState();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Uses the tracker's performance unless it is null or has id 0, in which case the saved
     * registration's record is tried. It replaces registration.record only when it has a non-empty
     * name, and the list is rebound so the form shows the current record.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (registration.fbUsername != null) {
            registration.fbUsername.length();
        }

        Record performance = CommentTracker.getInstance().getPerformance();
        if (performance == null || performance.getId() == 0) {
            Campaign entry = AppConfig.getCurrentProfile().findEntry(event);
            if (entry != null && entry.register != null)
                performance = entry.register.record;
        }
        if (performance != null) {
            if (performance.name != null && performance.name.isEmpty() == false) {
                registration.record = performance;
            }
        }

        // invalidate and bind again
        adapter.notifyDataSetChanged();
    }

    /**
     * True when a record of this type exists and event.actions also lists the type.
     */
    boolean hasRecordOfType(int type) {
        for (SafeJsonObject record : records) {
            int did = record.readInt("did");
            int recordType = record.readInt("type");
            if (recordType == type) {
                // now check the original
                for (SafeJsonObject action : event.actions) {
                    int actionType = action.readInt("type");
                    if (actionType == type) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when event.actions lists the type; addRecord uses it to drop all other types.
     */
    boolean eventAllowsType(int type) {
        for (SafeJsonObject action : event.actions) {
            int actionType = action.readInt("type");
            if (actionType == type) {
                return true;
            }
        }

        return false;
    }

    /**
     * Logs out, clears the stored account and starts a new login; any Throwable is printed and
     * swallowed, so a failure leaves the account cleared.
     */
    void reconnectFacebook() {
        try {
            if (connector == null)
                connector = new FacebookHelper(activity);
            connector.logout();

            clearFbInfo();

            fetchFacebookInfo();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared by the three link-share methods; cancels are ignored, successes and errors go to
     * onShareResult with the flag set.
     */
    FacebookCallback shareCallback = new FacebookCallback() {
        @Override
        public void onSuccess(Object o) {
            onShareResult(o, true);
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            onShareResult(error, false);
        }
    };

    /**
     * Each share outcome records both types of its pair, and addRecord keeps only those
     * event.actions lists. A profile share also stores the record id and writes eventfb.inf. On
     * failure only a FacebookException gets a toast with its message.
     */
    void onShareResult(Object o, boolean success) {
        if (success) {
            if (shareType == 1 || shareType == 2) {

                shareIds.add(registration.record.getId());

                saveSavedState();

                addRecord(2, 0);
                addRecord(3, 0);
                ToastHelper.showErrorToast(activity, getResources().getString(R.string.noti_events_share_record_success));

            } else if (shareType == 5 || shareType == 6) {

                addRecord(5, 0);
                addRecord(6, 0);
                ToastHelper.showErrorToast(activity, getResources().getString(R.string.noti_events_share_record_success));

            } else if (shareType == 7 || shareType == 8) {

                addRecord(8, 0);
                addRecord(9, 0);
            }
        } else {
            if (o instanceof FacebookException) {
                FacebookException ex = (FacebookException)o;
                ToastHelper.showSuccessToast(activity, ex.getMessage());
            }
        }
    }

    /**
     * Empty strings rather than null make isFbConnected false. The cleared account is sent with
     * registerForEvent with null records, its reply is ignored, and the list is rebound.
     */
    void clearFbInfo() {
        // facebook is changed. Any more interaction event is tied to current fb account
        registration.fbIdentifier = "";
        registration.fbUsername = "";

        ServerApi2.registerForEvent(requireActivity(), event, registration, null, new ServerApi2.EventCallback() {

            @Override
            public void onEventRegister(Event event, UserProfile3 profile, String err) {

            }
        });

        adapter.notifyDataSetChanged();
    }

    /**
     * The dialog cannot be closed by touching outside it; the positive button reconnects, the
     * negative does nothing.
     */
    void showChangeAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.noti_dialog_change_acc);
        builder.setTitle(R.string.noti_dialog_change_acc_title);
        builder.setPositiveButton(R.string.noti_reg_change, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                reconnectFacebook();
            }
        });
        builder.setNegativeButton(R.string.noti_reg_not_change, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

    /**
     * Needs a Facebook account, then reads the "app" flag from the query of event.linkInPage,
     * defaulting to true. When the flag is true and the app is installed, a page link is built
     * from the query's "id" and "story_fbid" values; otherwise the original URL is opened. Type 10
     * is recorded after the intent starts.
     */
    void openFbProfile() {
        Intent intent;
        String url;

        if (!isFbConnected()) {
            ToastHelper.showSuccessToast(activity, getString(R.string.noti_events_not_fb_connect));
            return;
        }

        url = event.linkInPage;

        Uri uri = Uri.parse(url);
        SafeJsonObject query = SafeJsonObject.fromJsonString(uri.getQuery());
        boolean appLink = true;
        if (query.hasValue("app")) {
            appLink = query.readFlag("app");
        }

        String[] parts = url.split("[/]");
        String id = parts[parts.length - 1];
        String fbUrl = String.format("fb://profile/%s", id);

        if (appLink && AppHelper.isFacebookInstalled(activity)) {
            fbUrl = String.format("fb://page/%s?story_fbid=%s", query.readText("id"), query.readText("story_fbid"));
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        startActivity(intent);
        addRecord(10, 0);


    }
}
