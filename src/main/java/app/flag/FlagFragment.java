/*
 * Lets the user pick a reason for reporting a room or a performance, then either sends the report
 * at once or hands off to an email form. The factories set the target and the mode. onAttach picks
 * up the main activity's pager and switcher when that activity is the host. onCreateView binds the
 * views and starts loading reasons into FlagRecordAdapter. The adapter calls onReasonSelected for
 * type 0 reasons, which arms the send button, or onOtherSelected for other types, which opens the
 * follow-up form as a new page or as a separate screen.
 */
package app.flag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.callbacks.StatusCallback;
import app.model2.BaseModel;
import app.model2.Record;
import app.model2.ReportReason;
import app.model2.Room;
import app.model2.ServerApi;
import app.model2.ServerApi2;
import app.util.NetworkUtils;
import app.util.ToastHelper;

import java.util.ArrayList;

import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;

/**
 * Report screen for a room (mode 2) or a performance (mode 1). Every branch tests only mode == 1,
 * so any other mode takes the room path. Mode 0 (recreated by the system without its target)
 * shows only the bare layout.
 */
public class FlagFragment extends BaseFragment implements View.OnClickListener, FlagRecordAdapter.OtherReasonListener,
        FlagRecordAdapter.ReasonListener {

    /**
     * Static, so every instance shares it: the latest newSongReportInstance call decides which
     * performance any FlagFragment in mode 1 reports.
     */
    private static Record targetSong;
    /**
     * The room being reported. Only newFlagInstance sets it, so it stays null in mode 1.
     */
    private Room flagTarget;
    private View rootView = null;
    private HelveticaNeueLightTextView titleView, doneView;
    private ImageView backButton;
    private PullAndLoadListview reasonList;
    private Activity attachedActivity;
    /**
     * Public so a host can set it. When it is non-null, the mode 1 send-result toasts appear on
     * this activity instead of the attached one.
     */
    public Activity ownerActivity;
    private FlagRecordAdapter reasonAdapter;
    private View offlineView;
    private Button refreshButton;
    /**
     * Both stay null unless the host is MainActivity. onOtherSelected uses a non-null pagerAdapter
     * to choose between adding a page and opening a separate screen.
     */
    private FragmentTabsAdapter pagerAdapter;
    private FragmentSwitcher switcher;
    /**
     * Stays 0 until a factory sets it. 1 selects the performance paths and 2 the room paths.
     */
    private int mode = 0;

    public static FlagFragment newFlagInstance(Room item) {
        FlagFragment fragment = new FlagFragment();
        fragment.flagTarget = item;
        fragment.mode = 2;
        return fragment;
    }

    public static FlagFragment newSongReportInstance(Record song) {
        FlagFragment fragment = new FlagFragment();
        targetSong = song;
        fragment.mode = 1;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is an Activity. attachedActivity is later used for toasts,
        // network checks and navigation.
        attachedActivity = (Activity) context;
        if (context instanceof MainActivity) {
            pagerAdapter = ((MainActivity) attachedActivity).getPagerAdapter();
            switcher = ((MainActivity) attachedActivity).getFragmentSwitcher();
        }
    }

    @Override
    public void onOtherSelected(ReportReason reason) {
        // The send button is hidden because the report continues on the follow-up form rather than
        // from here.
        doneView.setVisibility(View.GONE);
        if (pagerAdapter != null) {
            if (mode == 1) pagerAdapter.addFragment(ReportEmailFragment.newInstance(targetSong, reason));
            else pagerAdapter.addFragment(ReportEmailFragment.newInstanceForRoom(flagTarget, reason));
            // The new page is appended last, so count minus one selects it. With two pages before
            // the add, the count becomes 3 and page 2 is shown.
            switcher.setCurrentItem(pagerAdapter.getCount() - 1);
        } else {
            if (mode == 1)
                ActivityFragmentCarrier.showPerformanceReport(attachedActivity, targetSong, reason);
            else ActivityFragmentCarrier.showRoomReport(attachedActivity, flagTarget, reason);
        }
    }

    @Override
    public void onReasonSelected(final ReportReason reason) {
        // Made visible on each pick, and its click listener is replaced each time, so Send always
        // submits the reason picked last.
        doneView.setVisibility(View.VISIBLE);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked when Send is tapped, not when the reason was picked.
                if (NetworkUtils.isNetworkAvailable(attachedActivity)) {
                    if (mode == 1) {
                        ServerApi2.sendReport(requireActivity(), targetSong, reason, null, null, null, new ServerApi2.MemberCallback() {
                            @Override
                            public void onMember(BaseModel model, ReportReason reason, String message) {
                                // A non-null message is shown on its own and the user stays on
                                // this screen. Only a null message leads to the stock text and the
                                // exit below.
                                if (message != null) {
                                    ToastHelper.showSuccessToast(ownerActivity == null ? attachedActivity : ownerActivity, message);
                                    return;
                                }
                                // Shows the message on ownerActivity when one is set, otherwise on
                                // the attached activity, then leaves the screen as back does.
                                ToastHelper.showErrorToast(ownerActivity == null ? attachedActivity : ownerActivity, MainActivity.getInstance().getString(R.string.message_succeed));
                                if (attachedActivity instanceof MainActivity)
                                    ((MainActivity) attachedActivity).showPreviousTab();
                                else attachedActivity.finish();
                            }
                        });
                    } else {
                        // The room path only toasts the result. Unlike the mode 1 path, it does
                        // not leave the screen.
                        ServerApi.sendReport(requireActivity(), flagTarget, reason, null, null, null, new StatusCallback() {
                            @Override
                            public void onStatus(int result, String extraMessage) {
                                if (!isAdded()) return; // the screen was left before the answer came
                                if (extraMessage == null) {
                                    ToastHelper.showErrorToast(requireActivity(), getString(R.string.message_succeed));
                                } else {
                                    ToastHelper.showSuccessToast(requireActivity(), extraMessage);
                                }
                            }
                        });
                    }
                } else {
                    ToastHelper.showSuccessToast(attachedActivity, getString(R.string.internet_offline));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // rootView is kept across view recreation, so inflating, binding and the first load happen
        // once per fragment instance, and a later onCreateView returns the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_flag, container, false);
            // Recreated by the system with no target: only the bare layout is returned.
            if (mode == 0) {
                return rootView;
            }
            bindViews(rootView);
            loadReasons();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Must run before loadReasons, which uses reasonList, and before any adapter callback, which
     * uses doneView.
     */
    public void bindViews(View v) {
        titleView = v.findViewById(
                R.id.tvTitle);
        titleView.setText(R.string.flag_titler);
        doneView = v.findViewById(
                R.id.tvDone);
        doneView.setText(R.string.flag_send);

        backButton = v.findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);
        reasonAdapter = new FlagRecordAdapter(attachedActivity);
        reasonAdapter.setOtherListener(this);
        reasonAdapter.setReasonListener(this);
        reasonList = v.findViewById(
                R.id.pullloadReason);
        // Pull-to-load and pull-to-refresh are off because the whole reason list arrives in one
        // response. Reloading goes through the refresh button instead.
        reasonList.setPullLoadEnable(false);
        reasonList.setPullRefreshEnable(false);
        reasonList.setAdapter(reasonAdapter);

        offlineView = v.findViewById(R.id.offline_view);
        refreshButton = v.findViewById(R.id.btRefresh);
        // Starts hidden. loadReasons shows it only when no network is found.
        offlineView.setVisibility(View.GONE);
        refreshButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack: {
                if (attachedActivity instanceof MainActivity)
                    ((MainActivity) attachedActivity).showPreviousTab();
                else attachedActivity.finish();
            }
            break;
            case R.id.btRefresh: {
                offlineView.setVisibility(View.GONE);
                // Reloads the reasons. The adapter appends whatever arrives to any rows it already
                // holds rather than replacing them.
                loadReasons();
            }
            break;
            default:
                break;
        }
    }

    private void loadReasons() {
        // The list is shown before the request, so it is the offline branch below that hides it
        // again.
        showLoading();
        reasonList.setVisibility(View.VISIBLE);
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // Mode 1 asks for the performance reasons without passing a context. Every other mode
            // asks for the room reasons.
            if (mode == 1) {
                ServerApi2.reportEvent(new ServerApi2.ItemListListener() {
                    @Override
                    public void onProfiles(ArrayList<ReportReason> list, String error) {
                        // hideLoading runs before the isAdded check, so the spinner is cleared
                        // even when the result is then dropped.
                        hideLoading();
                        if (!isAdded()) return; // the screen was left before the answer came
                        if (error == null) reasonAdapter.addItems(list);
                        else ToastHelper.showSuccessToast(requireActivity(), error);
                    }
                });
            } else {
                ServerApi2.loadReportReasons(requireActivity(), new ServerApi2.ItemListListener() {
                    @Override
                    public void onProfiles(ArrayList<ReportReason> list, String error) {
                        hideLoading();
                        // When error is non-null the list is not used and the error text is
                        // toasted instead.
                        if (error == null) reasonAdapter.addItems(list);
                        else ToastHelper.showSuccessToast(attachedActivity, error);
                    }
                });
            }
        } else {
            // With no network the list is swapped for the offline view, whose refresh button calls
            // this method again.
            reasonList.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
            ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
        }
    }
}
