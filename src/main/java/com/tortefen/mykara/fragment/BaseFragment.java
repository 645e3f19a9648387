/*
 * Base fragment for the app's screens, shared by subclasses for toolbar binding, a loading dialog,
 * fragment navigation and the flow for entering live rooms. onAttach captures the host activity
 * and creates the loading dialog, and onViewCreated binds the shared toolbar views; most helpers
 * assume both have already run. Room entry starts in joinRoomById or reloadRoom, which fetch room
 * detail through ServerApi under the loading dialog and then pass the result to handleRoomEntry.
 * handleRoomEntry chooses between a renew offer, a kick or suspension message, a password prompt,
 * or launching the room screen. enterRoom adds a password gate before checkBlockedAndOpen, which
 * leads to openMelmeVan.
 */
package com.tortefen.mykara.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.livekara.create.CreateRoomActivity;
import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.assets.norbezo.NorbeZoActivity;
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.callbacks.StatusCallback;
import app.event.ValueHolder;
import app.json.Translator;
import app.model2.ApiPaths;
import app.model2.Room;
import app.model2.ServerApi;
import app.model2.UserProfile;
import app.melmevan.MelmeVanFragment;
import v9.AppConfig;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;
import app.util.KeyboardUtils;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;
import app.util2.AppHelper;

import java.util.ArrayList;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

/**
 * The hooks canGoBack, onBackPressed, handleBackPressed, hasToolbar and onUserVisible hold
 * defaults here (false, false, false, true and empty) for subclasses to override.
 */
public class BaseFragment extends Fragment {
    /**
     * Set only when the host is MainActivity; with any other host it stays null, goBack returns
     * false, and fragmentSwitcher and tabsAdapter stay null as well.
     */
    protected MainActivity mainActivity;
    /**
     * The onAttach context cast to Activity; it is used as the context for dialogs, toasts and
     * registration screens in callbacks.
     */
    public Activity activity;
    /**
     * Created in onAttach; showLoading and showCancelableLoading replace it with the instance
     * returned by showNewLoading, so dismissLoading always acts on the dialog shown last.
     */
    protected LoadingDialog loadingDialog;
    protected FragmentSwitcher fragmentSwitcher;
    protected FragmentTabsAdapter tabsAdapter;
    /**
     * These toolbar views are looked up by id in onViewCreated and setupToolbar and are null when
     * the layout has no view with that id.
     */
    protected ImageView imgBack;
    protected TextView  tvTitle;
    protected ImageView imgEditAccount;
    protected TextView  tvDone;
    protected ImageView imgDone;

    /**
     * Default answer for hosts that ask whether this fragment has a page to go back to.
     */
    public boolean canGoBack() {
        return false;
    }

    /**
     * Leaves this fragment's tab of the main screen and shows the previous one. Returns false
     * when the host is not the main screen.
     */
    public boolean goBack() {
        // Returns false without a MainActivity host, which lets the caller fall back to its own
        // back handling.
        if (mainActivity != null) {
            mainActivity.showPreviousTab();
            return true;
        }
        return false;
    }

    /** Lets the host screen take back presses again (true) or ignore them (false). */
    public void setBackEnabled(boolean enabled) {
        // Also does nothing while detached, because getActivity() is then null and the instanceof
        // test fails.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackEnabled(enabled);
        }
    }

    /** Back press offered to the fragment by its host; true when it consumed it. */
    public boolean onBackPressed() {
        return false;
    }

    /** Back press handled inside the fragment (web history, sub pages); true when consumed. */
    public boolean handleBackPressed() {
        return false;
    }

    /** Lets the user close the progress dialog. */
    public void makeDialogCancelable() {
        // Null before onAttach has run, so the call does nothing in that case.
        if (loadingDialog != null) {
            loadingDialog.setCancelable(true);
        }
    }

    /** Loads a room known by its id and enters it. */
    public void openRoomDetail(Room room) {
        // A null room, or one with id 0, reaches openCreateRoom unless the profile already has a
        // live room.
        joinRoomById(room);
    }

    /** For a member: opens the membership screen. */
    public void showVipDialog() {
        ActivityDangkyHoivien.openRegistration(activity);
    }

    /** For a non-member: offers the membership upgrade. */
    public void showUpgradeDialog() {
        // requireContext() throws IllegalStateException if the fragment is not attached when this
        // is called.
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.upgrade_golden_member)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityDangkyHoivien.openRegistration(activity);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Fragment Life Cycles
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that is not an Activity makes this cast throw ClassCastException.
        this.activity = (Activity) context;

        // The switcher and tabs adapter only come from MainActivity.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
            this.fragmentSwitcher = mainActivity.getFragmentSwitcher();
            this.tabsAdapter = mainActivity.getPagerAdapter();
        }
        // A fresh dialog is built on every attach, bound to the new activity.
        this.loadingDialog = new LoadingDialog(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default androidx implementation inflates only a layout passed to the Fragment
        // constructor and otherwise returns null, so subclasses supply their own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViewById returns null for ids absent from the layout, so each toolbar field may be
        // null after this.
        imgBack = view.findViewById(R.id.imgBack);
        tvTitle = view.findViewById(R.id.tvTitle);
        imgEditAccount = view.findViewById(R.id.imgEditAccount);
        tvDone = view.findViewById(R.id.tvDone);
        imgDone = view.findViewById(R.id.imgDone);
        // Turns off all-caps so the title keeps the case it is given; setupToolbar does not repeat
        // this.
        if (tvTitle != null)
            tvTitle.setAllCaps(false);
    }

    /** Binds the toolbar views (back, title, done) of the current view, as onViewCreated does. */
    protected void setupToolbar() {
        // getView() is null before onCreateView or after onDestroyView, and then the fields keep
        // their old values.
        View view = getView();
        if (view == null) {
            return;
        }
        imgBack = view.findViewById(R.id.imgBack);
        tvTitle = view.findViewById(R.id.tvTitle);
        imgEditAccount = view.findViewById(R.id.imgEditAccount);
        tvDone = view.findViewById(R.id.tvDone);
        imgDone = view.findViewById(R.id.imgDone);
    }

    /**
     * Valid only while the view exists; a null getView() makes this throw NullPointerException,
     * and the same holds for the typed finders below.
     */
    public View findViewById(int id) {
        return getView().findViewById(id);
    }

    public View findView(int id) {
        return findViewById(id);
    }

    /**
     * The generic findViewById infers the return type, so an id whose view has another type fails
     * with ClassCastException at the assignment.
     */
    public ImageView findImageViewById(int id) {
        return getView().findViewById(id);
    }

    public ViewGroup findViewGroup(int id) {
        return getView().findViewById(id);
    }

    public TextView findTextView(int id) {
        return getView().findViewById(id);
    }

    public SwipeRefreshLayout findSwipeRefreshLayout(int id) {
        return getView().findViewById(id);
    }

    public RecyclerView findRecyclerView(int id) {
        return getView().findViewById(id);
    }

    public ViewPager findViewPager(int id) {
        return getView().findViewById(id);
    }

    public TabLayout findTabLayout(int id) {
        return getView().findViewById(id);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Called by legacy ViewPager adapters when the page becomes current or stops being
        // current.
        super.setUserVisibleHint(isVisibleToUser);

        // Only the change to visible runs the hook; becoming hidden runs nothing.
        if (isVisibleToUser) {
            onUserVisible();
        }
    }

    /**
     * Empty hook, run each time the fragment is reported visible to the user.
     */
    public void onUserVisible() {

    }


    public void registerEventBus() {
        // EventBus throws when a subscriber is registered twice or has no @Subscribe methods; any
        // such Throwable is ignored here.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }


    public void unregisterEventBus() {
        try {
            // Any Throwable from unregistering is swallowed, so a call without an earlier register
            // does not propagate.
            EventBus.getDefault().unregister(this);
        } catch (Throwable e) {
        }
    }

    public void hideKeyboard() {
        // The activity's focused view supplies the window token; with nothing focused no keyboard
        // is showing and the method returns.
        View view = requireActivity().getCurrentFocus();
        if (view != null) {
            // The input method service is obtained from the application instance rather than the
            // fragment's context.
            InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


    protected void setTitle(String title) {
        // Throws NullPointerException when the layout has no tvTitle view.
        tvTitle.setText(title);
    }

    public void showLoading() {
        try {
            // Skipped while a dialog is already showing; false requests a dialog the user cannot
            // cancel.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog = loadingDialog.showNewLoading(false);
            }
        } catch (Throwable e) {
        }
    }

    public void showCancelableLoading() {
        try {
            // Same as showLoading, but true lets the user cancel the dialog.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog = loadingDialog.showNewLoading(true);
            }
        } catch (Throwable e) {
        }
    }

    public void dismissLoading() {
        try {
            // Dismisses only a dialog that is currently showing, so repeated calls do nothing.
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
        } catch (Throwable e) {
        }
    }

    public void hideLoading() {
        dismissLoading();
    }

    /** Whether the screen shows the app's own title bar. */
    public boolean hasToolbar() {
        // Default for fragments that show the title bar; subclasses without one override this.
        return true;
    }

    protected void setHeaderTitle(String title) {
        setTitle(title);
    }

    public void openFragment(BaseFragment fragment, boolean animation) {
        showFragment(fragment, animation);
    }

    /** Removes this fragment, the reverse of showFragment. */
    public void closeFragment(boolean animation) {
        // Detached fragments have no activity, so there is nothing to remove.
        if (getActivity() == null) {
            return;
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (animation) {
            // Only enter and exit animations are set, because a removal committed here is not on
            // the back stack and needs no pop animations.
            transaction.setCustomAnimations(
                    R.animator.fragment_slide_right_enter,
                    R.animator.fragment_slide_right_exit);
        }
        transaction.remove(this);
        // Allowed after the activity has saved its state, at the cost that the removal may not
        // survive a state restore.
        transaction.commitAllowingStateLoss();
    }



    protected void showErrorMessage(String mess) {
        ToastHelper.showSuccessToast(requireActivity(), mess);
    }

    protected void showSuccessMessage(String mess) {
        ToastHelper.showErrorToast(requireActivity(), mess);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Utils
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Apply a top margin of the status bar height
     *
     * @param viewId Id of view
     * @param view   Current view of fragment
     */
    public void applyTopMargin(int viewId, View view) {
        // Throws NullPointerException when viewId is not found; layout params of any type other
        // than the four tested are left unchanged.
        View targetView = view.findViewById(viewId);
        ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
            // setMargins replaces all four margins, so any left, right or bottom margin from the
            // layout becomes 0; with a status bar height of 72 px the margins become 0, 72, 0, 0.
            params.setMargins(0, ViewUtils.getStatusBarHeight(getContext()), 0, 0);
            targetView.setLayoutParams(params);
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            params.setMargins(0, ViewUtils.getStatusBarHeight(getContext()), 0, 0);
            targetView.setLayoutParams(params);
        } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
            params.setMargins(0, ViewUtils.getStatusBarHeight(getContext()), 0, 0);
            targetView.setLayoutParams(params);
        } else if (layoutParams instanceof androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams params = (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) layoutParams;
            params.setMargins(0, ViewUtils.getStatusBarHeight(getContext()), 0, 0);
            targetView.setLayoutParams(params);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Navigation
    ///////////////////////////////////////////////////////////////////////////

    public void showFragment(BaseFragment fragment, boolean animation) {
        // Requires an attached fragment; getActivity() is null otherwise and this line throws.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animation) {
            // The four animations are enter, exit, pop enter and pop exit, in that order.
            transaction.setCustomAnimations(
                    R.animator.fragment_slide_left_enter,
                    R.animator.fragment_slide_left_exit,
                    R.animator.fragment_slide_right_enter,
                    R.animator.fragment_slide_right_exit);
        }

        // A fragment that is already added is shown again rather than added twice, which
        // FragmentManager rejects with IllegalStateException.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            // android.R.id.content is the activity's root content frame, so the new fragment is
            // laid over the whole screen; the tag comes from AppHelper.identityString.
            transaction.add(android.R.id.content, fragment, AppHelper.identityString(fragment));
        }
        transaction.setTransition(4097);
        // Not added to the back stack, so a back press does not undo this; closeFragment removes
        // the fragment instead.
        transaction.commit();
    }

    public void openCreateRoom() {
        // Only VIP users reach the create screen; the rest get an upgrade offer leading to
        // registration.
        if (AppConfig.getCurrentProfile().isVipUser()) {
            Intent intent = new Intent(activity, CreateRoomActivity.class);
            startActivity(intent);
        } else {
            String mess = getString(R.string.createroom_need_vip_member);
            AlertDialog.Builder build = new AlertDialog.Builder(requireContext());
            build.setMessage(mess);
            build.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityDangkyHoivien.openRegistration(activity);
                }
            });
            // The empty listener only lets the button close the dialog.
            build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            build.create().show();
        }
    }

    public void joinRoomById(Room room) {
        // A null room can pass here only through hasLiveRoom(); a non-null room with id 0 also
        // passes when the user has a live room, and that room, not myRoom, becomes the target.
        if ((room != null && room.getId() != 0) || AppConfig.getCurrentProfile().hasLiveRoom()) {
            // No room given: the user's own live room is loaded.
            final Room target = room != null ? room : AppConfig.getCurrentProfile().user.myRoom;
            // Offline, no request is sent and only an error toast appears.
            if (NetworkUtils.isNetworkAvailable(requireContext())) {
                // Every callback path below dismisses this dialog before acting.
                showLoading();
                ServerApi.loadRoomDetail(requireActivity(), target, new ServerApi.ObjectCallback() {
                    public void onSuccess(int requestId, Object result) {
                        dismissLoading();
                        // Any other request id or a null result only closes the loading dialog.
                        if (requestId == ApiPaths.stateActive && result != null) {
                            Room currentRoom =  (Room) result;
                            handleRoomEntry(currentRoom);
                        }
                    }

                    public void onError(int errorCode, String msgErr) {
                        dismissLoading();
                        // When the host is the current user, the room data held locally is entered
                        // even though the fetch failed; getHostUser() is null-checked first.
                        if (target.getHostUser() != null && target.getHostUser().getId() == AppConfig.getCurrentProfile().user.getId()) {
                            handleRoomEntry(target);
                        } else {
                            // Server messages are passed through Translator before they are shown.
                            showErrorMessage(Translator.getInstance().translate(msgErr));
                        }
                    }
                });
            } else {
                showErrorMessage(getString(R.string.internet_offline));
            }
        } else {
            // Reached with a null room or id 0 and no live room of the user's own.
            openCreateRoom();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Live room
    ///////////////////////////////////////////////////////////////////////////

    public void reloadRoom() {
        // The room sent to the server is the profile's myRoom as it is at call time.
        UserProfile user = AppConfig.getCurrentProfile().user;
        Room room = user.myRoom;

        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            showLoading();
            ServerApi.loadRoomDetail(requireActivity(), room, new ServerApi.ObjectCallback() {
                public void onSuccess(int requestId, Object result) {
                    dismissLoading();
                    if (requestId == ApiPaths.stateActive && result != null) {
                        Room newRoom =  (Room) result;
                        handleRoomEntry(newRoom);
                    }
                }

                public void onError(int errorCode, String msgErr) {
                    dismissLoading();
                    // Error code 2 enters myRoom as read from the profile when the error arrives;
                    // any other code shows the message.
                    if (errorCode == 2) {
                        handleRoomEntry(AppConfig.getCurrentProfile().user.myRoom);
                    } else {
                        // Shown without passing it through Translator, unlike in joinRoomById.
                        showErrorMessage(msgErr);
                    }
                }
            });
        } else {
            showErrorMessage(getString(R.string.internet_offline));
        }
    }

    /**
     * The checks run in order: state first, then kick cooldown, then password; a room in state 1
     * with the cooldown over, password "abc" and another host ends at the password prompt.
     */
    private void handleRoomEntry(Room room) {
        // A state of 2 or more stops entry: the host gets a renew offer and any other user a
        // suspension message.
        if (room.state >= 2) {
            if (room.getHostUser().getId() == AppConfig.getCurrentProfile().user.getId()) {
                // The message template is filled with the RenewalRoom integer from the live room
                // config, the same value pushRenewRoom sends.
                String mess = String.format(getString(R.string.liveroom_expired_alert_mess), AppConfig.getLiveRoomConfig().readInt("RenewalRoom"));
                AlertDialog.Builder build = new AlertDialog.Builder(requireContext());
                build.setMessage(mess);
                build.setPositiveButton(R.string.renew, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // VIP status is read when the button is clicked, not when the dialog was
                        // built.
                        pushRenewRoom(AppConfig.getCurrentProfile().isVipUser());
                    }
                });
                build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                build.create().show();
            } else {
                showErrorMessage(getString(R.string.live_room_suspended_mess));
            }
        } else if (!AppConfig.getCurrentProfile().isKickCooldownOver(room)) {
            showErrorMessage(getString(R.string.you_have_been_kick_out_room));
        } else if (room.password == null || room.password.length() <= 0 || room.getHostUser().getId() == AppConfig.getCurrentProfile().user.getId()) {
            MyRoomActivity.Companion.launch(room, requireActivity());

        } else {
            View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_room_password_view, null);
            final EditText passwordInput = dialogView.findViewById(R.id.edt_password);
            AlertDialog.Builder build = new AlertDialog.Builder(requireContext());
            build.setView(dialogView);
            build.setTitle(getString(R.string.dialog_room_password_title));
            build.setMessage(getString(R.string.dialog_room_password_mess));
            build.setPositiveButton(R.string.join_room, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String password = passwordInput.getText().toString();

                    // An exact, case-sensitive match against the room's stored password is needed
                    // to launch.
                    if (room.password.equals(password)) {
                        MyRoomActivity.Companion.launch(room, requireActivity());
                    } else {
                        showErrorMessage(getString(R.string.password_not_correct));
                    }
                }
            });
            build.setNegativeButton(R.string.cancel, null);
            build.create().show();

            // Request focus and show soft keyboard automatically
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    passwordInput.requestFocus();
                    KeyboardUtils.showKeyboard(passwordInput);
                }
            }, 200);
        }
    }

    /**
     * The renewal length is the RenewalRoom value from the live room config; the second
     * showLoading in the VIP branch finds the dialog showing and does nothing.
     */
    protected void pushRenewRoom(boolean vipPerson) {
        showLoading();
        int mins = AppConfig.getLiveRoomConfig().readInt("RenewalRoom");
        if (vipPerson) {
            showLoading();
            // Renews the profile's myRoom for mins; the callback is what closes the loading
            // dialog.
            ServerApi.renewRoom(requireActivity(), AppConfig.getCurrentProfile().user.myRoom, mins, new ServerApi.ObjectCallback() {
                public void onSuccess(int requestId, Object result) {
                    dismissLoading();
                    // The result is unboxed as a boolean; true shows the not-enough-diamond dialog
                    // with a path to the purchase screen.
                    boolean notEnoughDiamond = (boolean) result;
                    if (notEnoughDiamond) {
                        new AlertDialog.Builder(requireContext())
                                .setTitle(R.string.dlg_not_enough_diamond_title)
                                .setMessage(R.string.dlg_not_enough_diamond_msg)
                                .setPositiveButton(R.string.earn_diamond, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        openPurchaseDiamond();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .create()
                                .show();
                    } else {
                        // Posted on the default EventBus, so subscribers registered through
                        // registerEventBus receive it before the success dialog shows.
                        EventBus.getDefault().post(new ValueHolder(55, null));

                        new AlertDialog.Builder(requireContext())
                                .setMessage(R.string.liveroom_renew_succeded)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }

                public void onError(int errorCode, String msgErr) {
                    dismissLoading();
                    showErrorMessage(msgErr);
                }
            });
        } else {
            // Non-VIP users get no server request, only an offer to upgrade.
            new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.upgrade_golden_menber_to_renewal_live_room)
                    .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityDangkyHoivien.openRegistration(activity);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    public void openNorbeZo() {
        // Extras passed: activity_type 0 and the user's exps value as exp_value.
        Intent intent = new Intent(getContext(), NorbeZoActivity.class);
        intent.putExtra("activity_type", 0);
        intent.putExtra("exp_value", AppConfig.getCurrentProfile().user.exps);
        // getContext() is null while detached, and this line then throws.
        getContext().startActivity(intent);
    }

    public void openPurchaseDiamond() {
        Intent intent = new Intent(getContext(), PurchaseDiamondActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Same as showFragment, but added to the back stack under the same identity tag, so a back
     * press pops it with the slide-right pop animations.
     */
    public void pushFragment(Fragment fragment, boolean animation) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (animation) {
            transaction.setCustomAnimations(
                    R.animator.fragment_slide_left_enter,
                    R.animator.fragment_slide_left_exit,
                    R.animator.fragment_slide_right_enter,
                    R.animator.fragment_slide_right_exit);
        }

        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(android.R.id.content, fragment, AppHelper.identityString(fragment));
        }
        transaction.setTransition(4097);
        transaction.addToBackStack(AppHelper.identityString(fragment));
        transaction.commit();
    }

    /**
     * Throws when detached, since getActivity() is then null.
     */
    public FragmentManager fragmentManager() {
        return getActivity().getSupportFragmentManager();
    }

    public void popBackStack(boolean immediate) {
        // The keyboard is hidden first, while the current window still has focus.
        hideKeyboard();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (immediate) {
            fragmentManager.popBackStack();
        } else {
            fragmentManager.popBackStackImmediate();
        }
    }

    public void checkBlockedAndOpen(Room room) {

        // Sends the room host's id through ServerApi.blockUser; a true result under
        // ApiPaths.stateActive shows the blocked warning and anything else opens the room.
        ServerApi.blockUser(getActivity(), room.getHostUser().getId(), new ServerApi.ObjectCallback() {
            @Override
            public void onSuccess(int requestId, Object result) {
                boolean resp = false;
                if (requestId == ApiPaths.stateActive) {
                    // With any other request id, resp stays false and the room opens.
                    resp = (boolean)result;
                }
                if (resp) {
                    AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                    build.setTitle(R.string.warning);
                    build.setMessage(R.string.cannot_join_melmevan_blocked);
                    build.setNegativeButton(R.string.close, null);
                    build.show();
                } else {
                    openMelmeVan(room);
                }
            }

            @Override
            public void onError(int errorCode, String msgErr) {
                // Errors only show the server message in a toast; the room is not opened.
                ToastHelper.showSuccessToast(getActivity(), msgErr);
            }
        });
    }

    void openMelmeVan(Room room) {
        // newInstance may return null, and then nothing is pushed.
        MelmeVanFragment fragment = MelmeVanFragment.newInstance(room, null, this.activity);
        if (fragment != null) {
            pushFragmentSlideDown(fragment, true);
        }
    }

    /**
     * Same as pushFragment, but it enters sliding down and pops sliding up.
     */
    public void pushFragmentSlideDown(BaseFragment fragment, boolean animation) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animation) {
            transaction.setCustomAnimations(
                    R.animator.fragment_slide_down_enter,
                    R.animator.fragment_slide_down_exit,
                    R.animator.fragment_slide_up_enter,
                    R.animator.fragment_slide_up_exit);
        }

        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(android.R.id.content, fragment, AppHelper.identityString(fragment));
        }
        transaction.setTransition(4097);
        transaction.addToBackStack(AppHelper.identityString(fragment));
        transaction.commit();
    }

    public void enterRoom(Room room) {
        // Uses the same password gate as handleRoomEntry but skips the state and kick checks, and
        // goes on to the block check instead of the room screen.
        if (room.password == null || room.password.length() <= 0 || room.getHostUser().getId() == AppConfig.getCurrentProfile().user.getId()) {
            checkBlockedAndOpen(room);
        } else {
            View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_room_password_view, null);
            final EditText passwordInput = dialogView.findViewById(R.id.edt_password);

            AlertDialog.Builder build = new AlertDialog.Builder(requireContext());
            build.setView(dialogView);
            build.setTitle(getString(R.string.dialog_room_password_title));
            build.setMessage(getString(R.string.dialog_room_password_mess));
            build.setPositiveButton(R.string.join_room, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String password = passwordInput.getText().toString();
                    if (room.password.equals(password)) {
                        checkBlockedAndOpen(room);
                    } else {
                        // A wrong password only shows a toast, and the dialog is closed by the
                        // button press.
                        ToastHelper.showSuccessToast(getActivity(), getString(R.string.password_not_correct));
                    }
                }
            });
            build.setNegativeButton(R.string.cancel, null);
            build.create().show();

            // Request focus and show soft keyboard automatically
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    passwordInput.requestFocus();
                    KeyboardUtils.showKeyboard(passwordInput);
                }
            }, 200);
        }
    }

    /**
     * The Vector is copied into an ArrayList, the list type inviteFriendsToRoom takes.
     */
    protected void inviteFriends(Vector<UserProfile> friends, Room room) {
        ArrayList<UserProfile> selectedList = new ArrayList<>();
        selectedList.addAll(friends);

        showLoading();
        StatusCallback completion = new StatusCallback() {
            @Override
            public void onStatus(int requestId, String msgOrError) {
                dismissLoading();
                // A non-null status string is shown as given; null means success and shows the
                // success string.
                if (msgOrError != null) {
                    ToastHelper.showSuccessToast(activity, msgOrError);
                } else {
                    ToastHelper.showErrorToast(activity, activity.getString(R.string.success));
                }
            }
        };
        // The request runs asynchronously, and the completion callback closes the loading dialog
        // opened above.
        ServerApi.inviteFriendsToRoom(activity, room, selectedList, completion);
    }

}
