/*
 * Shows one recording's duet screen. With a network it builds a pull-to-refresh list backed by
 * DuetListAdapter; without one it inflates an offline layout whose refresh button detaches and
 * reattaches the fragment to rebuild the view. setSong must be called before onCreateView, since
 * bindOnline passes song to the adapter and onViewCreated reads song.name. Loading and refreshing
 * wait a fixed delay and then ask the adapter to add its header and footer rows.
 */
package app.invite;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.model2.Record;
import app.model2.UserProfile;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.UserNameSpans;

public class InviteFragment extends BaseFragment
        implements View.OnClickListener, PullAndLoadListview.ListViewListener, UserNameSpans.UserSelectListener {
    private View rootView;
    private Context context;

    private TextView offlineText;
    private Button refreshButton;

    private PullAndLoadListview listView;
    private DuetListAdapter adapter;

    private Record song;
    /**
     * Recorder of the song, used by onUserClick to ignore taps on that user's own name.
     */
    private UserProfile currentGift;
    
    private void loadData() {
        // Waits 2000 ms, then adds rows, redraws and ends the loading dialog and both list
        // indicators; the adapter's guards keep repeated calls from duplicating rows.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.addHeader();
                adapter.addFooter();
                adapter.notifyDataSetChanged();
                hideLoading();
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        }, 2000);
    }

    private void bindOffline(View view) {
        offlineText = view.findViewById(R.id.tvOffline);
        offlineText.setSelected(true);

        refreshButton = view.findViewById(R.id.btRefresh);

        // Fills the inherited title and back views for the offline layout.
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        imgBack = (ImageView) view.findViewById(R.id.imgBack);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Detaching then attaching in one transaction makes the fragment run onCreateView
                // again, which rechecks the network.
                ft.detach(InviteFragment.this);
                ft.attach(InviteFragment.this);
                ft.commit();
            }
        });
    }

    private void bindOnline(View view) {
        loadingDialog = new LoadingDialog(activity);

        listView = view.findViewById(R.id.lvPullandLoad);
        adapter = new DuetListAdapter(context, this, song);
        // Only pull-to-refresh is enabled; onLoadMore is empty.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setListViewListener(this);

        listView.setAdapter(adapter);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showLoading();
                loadData();
            }
        }, 100);
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 100);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgBack) {
            activity.finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is cleared first, so the layout is inflated anew on each call and the inner
        // null check always passes.
        rootView = null;
        if (NetworkUtils.isNetworkAvailable(activity)) {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_invite, null);
                bindOnline(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_offline, null);
            bindOffline(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgBack.setOnClickListener(this);
        setTitle(song.name);
    }

    public void setSong(Record song) {
        this.song = song;
        currentGift = song.recorder;
    }

    @Override
    public void onUserClick(UserProfile holder) {
        // Compares ids so taps on the song recorder's name open nothing, while other users open
        // their profile.
        if(holder.getId() != currentGift.getId()) {
            ActivityFragmentCarrier.openProfile(activity, holder);
        }
    }
}
