/*
 * Screen where the user picks solo, duet or group singing for one song or record, plus action rows
 * for sing later, sang list and report. The subject is the static sourceItem, which newInstance
 * sets before the fragment is shown and initViews reads to build currentSong. The record list is
 * paged from ServerApi2, with the offset field counting the rows loaded so far. Refresh restarts
 * from 0 and load-more continues from that count. The list loads at once when
 * AppConfig.isLiSemiEnabled is true; otherwise it waits for the group button.
 */
package ui.singtype;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.more.HelpInteractionActivity;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.adapter.song.SongListAdapter;
import app.callback.SongCallback;
import app.dialog2.ShareMenuHelper;
import app.model2.BaseModel;
import app.model2.Playlist;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.Song;
import app.model2.UserProfile;
import v9.AppConfig;
import app.selrovex.ListItem;
import app.selrovex.SongListFragment;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.UserNameSpans;

import java.util.Vector;

/**
 * Song sing type
 */

public class SingTypeFragment extends BaseFragment implements View.OnClickListener, PullAndLoadListview.ListViewListener, UserNameSpans.UserSelectListener, SongListAdapter.SongActionListener{
    private ImageView solo;
    private ImageView duet;
    private ImageView group;
    private PullAndLoadListview listView;
    private LinearLayout laterLayout;
    private LinearLayout sangLayout;
    private LinearLayout reportLayout;
    private LinearLayout groupLayout;
    private TextView emptyText;
    private int fragmentType;
    private long offset;



    /**
     * Static, so it is shared by every instance and replaced by each newInstance call.
     */
    static public BaseModel sourceItem;
    private Record currentSong;
    private View rootView;
    private SongListAdapter adapter;


    /**
     * Offset 0 clears the adapter, but only when the reply has rows, so a failed or empty refresh
     * keeps the old list. Each row added moves the offset field forward by the page size. The
     * empty-state text appears only when a page is empty and the adapter holds nothing.
     */
    private void loadSongs(final long offset) {

        // A Record subject is mapped to its underlying song, because records are listed per song.
        final Song song = (sourceItem instanceof  Song)?(Song)sourceItem:((Record)sourceItem).song;

        if(NetworkUtils.isNetworkAvailable(activity) == true) {

            ServerApi2.loadRecords(requireActivity(), song, offset, new ServerApi2.RecordListCallback() {
                @Override
                public void onResult(Vector<Record> entities, long nextOffset, boolean more, String error) {
                    if (error == null) {
                        if (entities != null && entities.size() > 0) {
                            Vector<ListItem> listItems = new Vector<>();
                            if (offset == 0) {
                                adapter.clear();
                            }
                            listView.setPullLoadEnable(more);

                            for (int i = 0; i < entities.size(); ++i) {
                                ListItem item = new ListItem(4, false);
                                item.setRecord(entities.elementAt(i));
                                listItems.add(item);
                            }
                            adapter.addItems(listItems);
                            SingTypeFragment.this.offset += entities.size();
                        } else
                            listView.setPullLoadEnable(false);

                        if (entities!=null && entities.size() == 0 && adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    } else
                        ToastHelper.showErrorToast(activity, error);

                    SingTypeFragment.this.finishLoad();
                }
            });
        }
        else{
            // Offline, only load-more is turned off and a toast is shown.
            listView.setPullLoadEnable(false);
            ToastHelper.showErrorToast(activity,getResources().getString(R.string.internet_offline));
        }
    }

    private void initViews(View view) {
        fragmentType = getArguments().getInt("fragment_type", 0);
        solo = (ImageView) view.findViewById(R.id.img_sing_solo);
        duet = (ImageView) view.findViewById(R.id.img_sing_duet);
        group =  (ImageView) view.findViewById(R.id.img_sing_group);
        listView = (PullAndLoadListview) view.findViewById(R.id.lvPullandLoad);
        laterLayout = (LinearLayout) view.findViewById(R.id.ln_sheet_singlater);
        sangLayout = (LinearLayout) view.findViewById(R.id.ln_sheet_sang);
        reportLayout = (LinearLayout) view.findViewById(R.id.ln_sheet_report);
        groupLayout =  (LinearLayout) view.findViewById(R.id.ln_sing_group);
        emptyText = (TextView) view.findViewById(R.id.tv_no_result);

        solo.setOnClickListener(this);
        duet.setOnClickListener(this);
        group.setOnClickListener(this);
        laterLayout.setOnClickListener(this);
        sangLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);

        listView.setPullLoadEnable(true);
        listView.setListViewListener(this);
        listView.setPullRefreshEnable(true);
        adapter = new SongListAdapter(activity);
        adapter.setSortListener(this);
        adapter.setActionListener(this);
        listView.setAdapter(adapter);



        // A Song subject is wrapped in a new Record with the current user as recorder, so the sing
        // actions always get a Record.
        if (sourceItem instanceof Record)
            currentSong = ((Record) sourceItem);
        else if (sourceItem instanceof Song){
            currentSong = new Record();
            currentSong.recorder = AppConfig.getCurrentProfile().user;
            currentSong.name = ((Song) sourceItem).name;
            currentSong.song = (Song) sourceItem;
        }

         //hide the sing-later button for fragment type 1
        if (fragmentType == 1){
            laterLayout.setVisibility(View.GONE);
        }

        else{
            laterLayout.setVisibility(View.VISIBLE);
        }
        // When this is enabled, the group panel is skipped and the list loads at once; otherwise
        // the list stays hidden until the group button is pressed.
        if(AppConfig.isLiSemiEnabled()) {
            groupLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            loadSongs(0);
        }
        else{
            groupLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        emptyText.setVisibility(View.GONE);
    }

    /**
     * Releases PlayerActivity's current view and stores the subject in the static field before the
     * fragment is created.
     */
    public static SingTypeFragment newInstance(BaseModel song, Bundle bundle) {
        PlayerActivity.releaseCurrentView();
        SingTypeFragment songInfoFragment = new SingTypeFragment();
        sourceItem = song;
        songInfoFragment.setArguments(bundle);
        return songInfoFragment;
    }

    private void finishLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
    }
    void showWarning(){
        new AlertDialog.Builder(activity).setMessage(R.string.sing_hvcs_warning).setNegativeButton(R.string.close,null).show();
    }
    /**
     * Works on a clone with type6 set to 1, so currentSong is not changed. If help hint "1001" has
     * not been seen, the help screen opens first. On dismiss the method calls itself again only if
     * the hint is now marked seen, which reaches the launch branch.
     */
    void checkAndStartDuet(final Record song, final Activity activity){
        final Record copy = song.clone();
        copy.song = song.song;
        copy.type6 = 1;
        copy.caption = song.caption;
        copy.name = song.name;

        if(HelpInteractionActivity.isHelpSeen(activity,"1001") == false) {

            HelpInteractionActivity.launchWithListener(activity, "1001",
                    activity.getString(R.string.help_duet),
                    AppConfig.getDuetHelpUrl(), new HelpInteractionActivity.DismissListener() {
                        @Override
                        public void onDismiss(String hint, boolean force) {
                            if(HelpInteractionActivity.isHelpSeen(activity,hint)) {
                                checkAndStartDuet(song, activity);
                            }
                        }
                    });
        }
        else {
            // Recording starts after a 200 ms delay, and the host activity closes when it
            // finishes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CheckMicroActivity.launchRecord(copy, activity, new CheckMicroActivity.FinishCallback() {
                        @Override
                        public void onFinish() {
                            activity.finish();
                        }
                    });
                }
            }, 200);
        }
    }
    /**
     * Resets the offset before loading from 0, so the callback clears the adapter and counts again
     * from the first page.
     */
    @Override
    public void onRefresh() {
        listView.resetLastItemPosition();
        offset = 0;
        loadSongs(0);
    }

    @Override
    public void onLoadMore() {
        loadSongs(offset);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                activity.finish();
                break;
            case R.id.img_sing_solo:
                if (currentSong != null) {
                    CheckMicroActivity.launchRecord(currentSong, activity, new CheckMicroActivity.FinishCallback() {
                        @Override
                        public void onFinish() {
                            activity.finish();
                        }
                    });
                }
                break;
            // Songs whose isHvcs returns true get only a warning, in both the duet and group
            // branches.
            case R.id.img_sing_duet:
                if (currentSong != null) {
                    if(currentSong.song.isHvcs()){
                        showWarning();
                    }
                    else {
                        checkAndStartDuet(currentSong,activity);
                    }

                }

                break;
            case R.id.img_sing_group:
                // With no currentSong this goes to the else branch and shows the list.
                if(currentSong != null && currentSong.song.isHvcs()){
                    showWarning();
                }
                else {
                    groupLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    loadSongs(0);
                }
                break;
            case R.id.ln_sheet_singlater:

                // A master record is added to the sing-later playlist itself; otherwise its
                // underlying song is added.
                BaseModel songSelected = currentSong.isMaster? currentSong : currentSong.song;
                AppConfig.getCurrentProfile().levelSettings.addSong(requireActivity(), songSelected, new Playlist.ResultCallback() {
                    @Override
                    public void onResult(boolean success, String error) {
                        if (error == null) {
                            ToastHelper.showSuccessToast(activity, activity.getString(R.string.add_singlater_success));
                        } else
                            ToastHelper.showErrorToast(activity, error);
                    }
                });
                break;
            case R.id.ln_sheet_sang:
                SongListFragment songListFragment = SongListFragment.newRecordingInstance(currentSong.song);
                ActivityFragmentCarrier.showFragment(activity,songListFragment);
                break;
            case R.id.ln_sheet_report:
                ActivityFragmentCarrier.openReport(activity,currentSong.song);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so initViews and its first load run once per fragment
        // instance even when the view is created again.
        if (rootView == null) {
            View view = inflater.inflate(R.layout.fragment_choose_sing_type, container, false);
            rootView = view;
            initViews(view);
        }
        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back button
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(this);
        // The title is set only when there is a current song with a song attached.
        if(currentSong != null && currentSong.song != null)
        setTitle(currentSong.song.name);

    }

    @Override
    public void onUserClick(UserProfile user) {
        // Clicking one's own name triggers the settings-changed handler instead of opening a
        // profile.
        if(user.getId() == AppConfig.getCurrentProfile().user.getId())
            MainActivity.getInstance().onSettingsChanged();
        else {
            ActivityFragmentCarrier.openUserProfile(activity,user);
        }
    }

    @Override
    public void onSongAction(BaseModel entity) {
        // Records and songs open different share menus; any other model type is ignored.
        if(entity instanceof  Record) {
            ShareMenuHelper.showSongMenu(getActivity(), (Record) entity, new SongCallback() {
                @Override
                public void onRecordPublished(Record song) {

                }
            });
        }
        else if(entity instanceof  Song){
            ShareMenuHelper.showSongOrSelrovexMenu(getActivity(),entity,false,null);
        }
    }
}
