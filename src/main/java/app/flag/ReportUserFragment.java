/*
 * Lists report reasons for a UserProfile or Room target and lets the user send a report with or
 * without a written form. loadItems fills SongFlagAdapter from the server call that matches the
 * target type. Checking a reason opens ReportInputFragment for the full form. Selecting a reason
 * instead shows Done, which sends the reason alone with a null email, subject and description.
 * Back presses go through a registered handler to closeScreen, which finishes the activity when
 * this is the only fragment. Song, Record and Comment targets load no reasons and send nothing.
 */
package app.flag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;

import app.callbacks.StatusCallback;
import app.model2.ApiPaths;
import app.model2.BaseModel;
import app.model2.Comment;
import app.model2.Record;
import app.model2.ReportReason;
import app.model2.Room;
import app.model2.ServerApi2;
import app.model2.Song;
import app.model2.UserProfile;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import java.util.ArrayList;

public class ReportUserFragment extends BaseFragment implements View.OnClickListener, SongFlagAdapter.SongSelectListener, SongFlagAdapter.SongCheckListener {
    private ImageView backButton;
    private TextView titleView;
    private TextView doneView;
    private SongFlagAdapter adapter;
    private PullAndLoadListview listView;
    /**
     * Cached across view recreations, so the list is built and loaded only once per instance.
     */
    private View rootView = null;

    /**
     * Its runtime type decides both which reason list is loaded and which send call Done makes.
     */
    private BaseModel target;

    /**
     * The target is kept in a plain field, so it is null if the system recreates the fragment.
     */
    public static ReportUserFragment newInstance(BaseModel target) {
        ReportUserFragment fragment = new ReportUserFragment();
        fragment.target = target;
        return fragment;
    }

    public ReportUserFragment() {

    }

    public void initViews(View view) {
        titleView = (HelveticaNeueLightTextView) view.findViewById(R.id.tvTitle);
        titleView.setText(R.string.flag_titler);
        doneView = (HelveticaNeueLightTextView) view.findViewById(R.id.tvDone);
        doneView.setText(R.string.flag_send);
        // Done stays hidden until a reason is selected.
        doneView.setVisibility(View.GONE);
        backButton = view.findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);

        // This fragment listens for both kinds of events from the adapter: a checked reason opens
        // the full form, a selected one enables Done.
        adapter = new SongFlagAdapter(requireActivity());
        adapter.setSongListener(this);
        adapter.setSongSelectListener(this);

        listView = view.findViewById(R.id.pullloadSong);
        // Pull-to-load and pull-to-refresh are turned off, so the reason list is fetched only
        // once, by loadItems.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setAdapter(adapter);
    }


    @Override
    public void onSongChecked(ReportReason item) {
        // The listener runs from ReportInputFragment after a successful send, before that form
        // finishes its activity, and backs out of this screen too.
        ReportInputFragment fragment = ReportInputFragment.newInstance(target, item, new ReportInputFragment.OnReportSuccessListener() {
            @Override
            public void onSuccess() {
                // Leave this screen once the report was sent
                requireActivity().onBackPressed();
            }
        });
        openFragment(fragment, true);
    }


    @Override
    public void onSongSelected(final ReportReason item) {
        // Each selection replaces the Done click listener, so Done always sends the most recently
        // selected reason.
        doneView.setVisibility(View.VISIBLE);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check happens on the press, not on the selection.
                if (NetworkUtils.isNetworkAvailable(requireContext())) {
                    if (target instanceof UserProfile) {
                        UserProfile user = (UserProfile) target;
                        // Only the reason is sent: email, subject and description are passed as
                        // null.
                        ServerApi2.sendUserReport(requireActivity(), user, item, null, null, null, new StatusCallback() {
                            @Override
                            public void onStatus(int status, String message) {
                                if (!isAdded()) return; // the screen was left before the answer came
                                // On success a message shows and the screen backs out. A failure
                                // with a null message shows nothing and keeps the list open.
                                if (status == ApiPaths.stateActive) {
                                    showSuccessMessage(getString(R.string.success));
                                    requireActivity().onBackPressed();
                                } else if (message != null) {
                                    showErrorMessage(message);
                                }
                            }
                        });
                    } else if (target instanceof Room) {
                        // A Room target goes through reportUser with the same null texts and the
                        // same handling of the result.
                        ServerApi2.reportUser(requireActivity(), target, item, null, null, null, new StatusCallback() {
                            @Override
                            public void onStatus(int status, String message) {
                                if (!isAdded()) return; // the screen was left before the answer came
                                if (status == ApiPaths.stateActive) {
                                    showSuccessMessage(getString(R.string.success));
                                    requireActivity().onBackPressed();
                                } else if (message != null) {
                                    showErrorMessage(message);
                                }
                            }
                        });
                    } else if (target instanceof Song) {
                        // not reported from this screen
                    } else if (target instanceof Record) {
                        // not reported from this screen
                    }
                } else ToastHelper.showErrorToast(requireActivity(), getString(R.string.internet_offline));
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Back runs closeScreen, the same path as the back-press handler.
        if (view.getId() == R.id.imgBack)
            closeScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_report_user, container, false);
            // In a fullscreen BaseActivity the root gets a top margin equal to the status bar
            // height, so the header is not drawn under the status bar.
            if (activity instanceof BaseActivity && ((BaseActivity) activity).isLayoutFullscreen()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.topMargin = ViewUtils.getStatusBarHeight(requireContext());
                rootView.setLayoutParams(params);
            }
            initViews(rootView);
            // Reasons are requested once, right after the first inflation.
            loadItems();
        }
        ((BaseActivity) getActivity()).addBackPressHandler(backHandler);
        return rootView;
    }

    /**
     * Sends back presses to closeScreen and reports them as handled.
     */
    BaseActivity.BackPressHandler backHandler = new BaseActivity.BackPressHandler() {
        @Override
        public boolean consumeBack() {
            closeScreen();
            return true;
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached root outlives its view, so Done is hidden here to keep a returning user from
        // seeing it until a reason is selected again.
        doneView.setVisibility(View.INVISIBLE);
    }

    public void loadItems() {
        // A UserProfile target loads its reasons through sendReportAlt, a Room target through
        // loadReportReasons. Other targets load nothing and leave the list empty.
        if (target instanceof UserProfile) {
            ServerApi2.sendReportAlt(requireActivity(), new ServerApi2.ItemListListener() {
                @Override
                public void onProfiles(ArrayList<ReportReason> list, String error) {
                    // The answer is dropped if the fragment is already detached, so
                    // requireActivity is never reached after detaching.
                    if (!isAdded()) return; // the screen was left before the answer came
                    if (list != null) {
                        // Reasons are appended to the adapter. A null list shows the error text
                        // instead.
                        adapter.addSongs(list);
                    } else {
                        ToastHelper.showErrorToast(requireActivity(), error);
                    }
                }
            });
        } else if (target instanceof Room) {
            ServerApi2.loadReportReasons(requireActivity(), new ServerApi2.ItemListListener() {
                @Override
                public void onProfiles(ArrayList<ReportReason> list, String error) {
                    if (!isAdded()) return; // the screen was left before the answer came
                    if (list != null) {
                        adapter.addSongs(list);
                    } else {
                        ToastHelper.showErrorToast(requireActivity(), error);
                    }
                }
            });
        } else if (target instanceof Song) {
            // not reported from this screen
        } else if (target instanceof Record) {
            // not reported from this screen
        } else if (target instanceof Comment) {
            // not reported from this screen
        }
    }

    /**
     * Removes the handler first, then closes. The host must be a BaseActivity, or the cast throws.
     */
    void closeScreen() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.removeBackPressHandler(backHandler);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // If this is the only fragment in the support fragment manager, the whole activity
        // finishes. With two or more fragments, only this one closes.
        if (fragmentManager.getFragments().size() == 1) {
            activity.finish();
        } else closeFragment(true);
    }
}
