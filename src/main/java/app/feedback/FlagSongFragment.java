/*
 * Screen that loads the list of report reasons from the server and, when one is tapped, opens
 * ReportFragment for it. It passes on the Comment and Record this screen was created with.
 * onAttach records the host activity, which both the adapter and navigation use. onCreateView
 * builds the views and starts the load only the first time, then returns the cached view. The back
 * button returns to the previous tab when the host is MainActivity and finishes the activity
 * otherwise.
 */
package app.feedback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import java.util.ArrayList;

import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;

import app.model2.Comment;
import app.model2.Record;
import app.model2.ReportReason;
import app.model2.ServerApi2;

public class FlagSongFragment extends Fragment implements View.OnClickListener, FlagSongAdapter.OnSongSelectedListener {

    private View rootView = null;

    private FragmentTabsAdapter tabsAdapter;
    private FragmentSwitcher fragmentSwitcher;
    public Activity activity;
    private Activity hostActivity;

    private PullAndLoadListview songList;
    private FlagSongAdapter songAdapter;
    private ImageView backButton;

    private HelveticaNeueLightTextView titleView;
    private HelveticaNeueLightTextView doneView;

    Comment song;
    Record comment;

    /**
     * The comment and record are kept in plain fields, not in an arguments bundle, so they are set
     * only on instances made through this method.
     */
    public static FlagSongFragment newInstance(Comment song, Record comment ) {
        FlagSongFragment fragmentFirst = new FlagSongFragment();
        fragmentFirst.song = song;
        fragmentFirst.comment = comment;
        return fragmentFirst;
    }

    public void loadSongs() {
        // Each result is appended to the adapter's rows; onCreateView calls this only when the
        // view is first built.
        ServerApi2.getReportReasons(new ServerApi2.ItemListListener() {
            @Override
            public void onProfiles(ArrayList<ReportReason> members, String err) {
                songAdapter.addSongs(members);
            }
        });
    }

    public void initViews(View rootView) {
        titleView = (HelveticaNeueLightTextView) rootView.findViewById(R.id.tvTitle);
        titleView.setText(R.string.flag_titler);

        doneView =  (HelveticaNeueLightTextView) rootView.findViewById(R.id.tvDone);
        doneView.setText(R.string.flag_send);
        // Hidden here because this screen only picks a reason and sends nothing.
        doneView.setVisibility(View.INVISIBLE);

        backButton =  (ImageView) rootView.findViewById(R.id.imgBack);

        backButton.setOnClickListener(this);

        // Needs hostActivity, which onAttach sets before onCreateView calls this method.
        songAdapter = new FlagSongAdapter(hostActivity);
        songAdapter.setOnSongSelectedListener(this);
        songList = (PullAndLoadListview)rootView.findViewById(R.id.pullloadSong);
        // Both pull gestures are turned off, because the reason list is loaded once and is neither
        // paged nor refreshed.
        songList.setPullLoadEnable(false);
        songList.setPullRefreshEnable(false);
        songList.setAdapter(songAdapter);
    }


    /**
     * The tapped reason becomes the third argument. The fields named song and comment hold this
     * screen's Comment and Record and are passed through unchanged.
     */
    @Override
    public void onSongSelected(ReportReason song) {
        // next screen
        ReportFragment songFragment = ReportFragment.newInstance(this.song, this.comment, song);
        ActivityFragmentCarrier.showFragment(hostActivity, songFragment);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostActivity = (Activity) context;

        // The tab adapter and switcher are fetched only from a MainActivity host; otherwise they
        // stay null.
        if (context instanceof MainActivity) {
            tabsAdapter = ((MainActivity) hostActivity).getPagerAdapter();
            fragmentSwitcher = ((MainActivity) hostActivity).getFragmentSwitcher();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgBack) {
            if (hostActivity instanceof MainActivity) {
                ((MainActivity) hostActivity).showPreviousTab();
            } else {
                hostActivity.finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives onDestroyView, so when the fragment returns from the back stack the
        // same view is reused and the reasons are not fetched again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_flag_song, container, false);
            initViews(rootView);
            loadSongs();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        doneView.setVisibility(View.INVISIBLE);
    }
}
