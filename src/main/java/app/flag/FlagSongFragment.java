/*
 * Shows a list of report reasons for a song, then either submits the chosen one directly or opens
 * a static report form for it. The factory stores the song, and onAttach picks up MainActivity's
 * pager and switcher when that activity is the host. onCreateView inflates, binds and loads the
 * reasons once. SongFlagAdapter calls onSongSelected for type 0 reasons, which arms the send
 * button, or onSongChecked for other types, which hands the reason to ReportStaticFormFragment.
 */
package app.flag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.model2.BaseModel;
import app.model2.ReportReason;
import app.model2.ServerApi2;
import app.model2.Song;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import java.util.ArrayList;

import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;

public class FlagSongFragment extends BaseFragment implements
        View.OnClickListener, SongFlagAdapter.SongSelectListener,
        SongFlagAdapter.SongCheckListener {

    /**
     * Static and written by the factory, so every instance reports the song from the most recent
     * newSongFlagInstance call.
     */
    private static Song songTarget;
    private View rootView = null;
    private ImageView backButton;
    private HelveticaNeueLightTextView titleView, doneView;
    private PullAndLoadListview songList;
    private Activity attachedActivity;
    /**
     * When the host sets it, the toasts that follow a send appear on this activity instead of on
     * attachedActivity.
     */
    public Activity ownerActivity;
    private SongFlagAdapter songAdapter;
    private FragmentTabsAdapter pagerAdapter;
    private FragmentSwitcher switcher;

    public static FlagSongFragment newSongFlagInstance(Song song) {
        FlagSongFragment fragment = new FlagSongFragment();
        songTarget = song;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachedActivity = (Activity) context;
        if (context instanceof MainActivity) {
            pagerAdapter = ((MainActivity)attachedActivity).getPagerAdapter();
            switcher = ((MainActivity)attachedActivity).getFragmentSwitcher();
        }
    }

    @Override
    public void onSongChecked(ReportReason reason) {
        doneView.setVisibility(View.GONE);
        // With MainActivity as host, the form is added as the last pager page and selected.
        // Otherwise ActivityFragmentCarrier shows it on its own.
        if(pagerAdapter != null) {
            pagerAdapter.addFragment(
                    ReportStaticFormFragment.newInstance(songTarget, reason));
            switcher.setCurrentItem(pagerAdapter.getCount() - 1);
        }
        else {
            ReportStaticFormFragment repFrag =
                    ReportStaticFormFragment.newInstance(
                            songTarget, reason);
            ActivityFragmentCarrier.showStaticReportForm(attachedActivity, repFrag);
        }
    }

    @Override
    public void onSongSelected(final ReportReason reason) {
        // The click listener is replaced on each selection, so the submission carries the reason
        // picked last.
        doneView.setVisibility(View.VISIBLE);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(attachedActivity)) {
                    ServerApi2.sendReportSubmission(songTarget, reason, null, null, null, new ServerApi2.MemberCallback() {
                        @Override
                        public void onMember(BaseModel model, ReportReason reason, String error) {
                            // A non-null error is toasted and the screen stays open. On success
                            // the stock text is shown and the screen is left the same way the back
                            // button leaves it.
                            if (error != null) {
                                ToastHelper.showSuccessToast(ownerActivity == null ? attachedActivity : ownerActivity, error);
                                return;
                            }
                            ToastHelper.showErrorToast(ownerActivity == null ? attachedActivity : ownerActivity, attachedActivity.getResources().getString(R.string.message_succeed));
                            if (attachedActivity instanceof MainActivity)
                                ((MainActivity) attachedActivity).showPreviousTab();
                            else attachedActivity.finish();
                        }
                    });
                } else ToastHelper.showSuccessToast(
                        attachedActivity, getString(R.string.internet_offline));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        if (rootView == null) {
            rootView = inflater
                    .inflate(R.layout.fragment_flag_song, container, false);
            // In a full-screen layout the content would start under the status bar, so a top
            // margin equal to the status bar height pushes it down.
            if (attachedActivity instanceof BaseActivity
                    && ((BaseActivity) attachedActivity).isLayoutFullscreen()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                params.topMargin = ViewUtils
                        .getStatusBarHeight(requireContext());
                rootView.setLayoutParams(params);
            }
            bindViews(rootView);
            loadSongs();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView survives this call, so the next onCreateView reuses it. Hiding Send here means
        // it reappears only after a new selection.
        doneView.setVisibility(View.INVISIBLE);
    }

    public void loadSongs() {
        // Whatever list arrives is appended to the adapter. No network check is made before this
        // request.
        ServerApi2.reportUser(new ServerApi2.ItemListListener() {
            @Override
            public void onProfiles(ArrayList<ReportReason> list, String error) {
                songAdapter.addSongs(list);
            }
        });
    }

    public void bindViews(View v) {
        titleView = (HelveticaNeueLightTextView) v.findViewById(
                R.id.tvTitle);
        titleView.setText(R.string.flag_titler);
        doneView = (HelveticaNeueLightTextView) v
                .findViewById(R.id.tvDone);
        doneView.setText(R.string.flag_send);
        // Hidden until a type 0 reason is picked, since there is nothing to send before then.
        doneView.setVisibility(View.INVISIBLE);
        backButton = (ImageView) v.findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);
        songAdapter = new SongFlagAdapter(attachedActivity);
        songAdapter.setSongListener(this);
        songAdapter.setSongSelectListener(this);
        songList = (PullAndLoadListview) v.findViewById(
                R.id.pullloadSong);
        // Pulling is disabled because the reasons arrive in a single response.
        songList.setPullLoadEnable(false);
        songList.setPullRefreshEnable(false);
        songList.setAdapter(songAdapter);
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
            default:
                break;
        }
    }
}
