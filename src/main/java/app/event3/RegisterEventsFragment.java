/*
 * Shows the current user's records for one event in a list with pull-to-refresh and load-more, and
 * lets the user pick one to enter. loadRecords pages through ServerApi2.loadEventList, counting
 * loaded records in offset, and switches between the list, the empty view and the offline view. A
 * tapped record at publicSecurityLevel first goes through a confirmation dialog and a setSecurity
 * call. registerRecord then either sends it to the server and saves it in the profile's campaign
 * (update mode) or hands it to CommentTracker. The event is held in a static field that
 * newInstance sets for all instances.
 */
package app.event3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;

import app.model2.BaseModel;
import app.model2.Campaign;
import app.model2.Event;
import app.model2.Record;
import app.model2.ServerApi2;
import app.event.ValueHolder;
import v9.AppConfig;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.TimeFormatter;
import app.util.ToastHelper;

import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

import app.comment.CommentTracker;

public class RegisterEventsFragment extends Fragment implements View.OnClickListener, PullAndLoadListview.ListViewListener, RegisterRecordAdapter.RecordClickListener {

    private Button btnSing;
    private PullAndLoadListview listView;
    private RegisterRecordAdapter adapter;
    private int offset = 0;
    private Activity activity;
    View noSongView;
    private ImageView btBack;
    private View offlineView;
    private ViewSwitcher viewSwitcher;
    public Activity hostActivity;
    /**
     * The field is static, so the most recent newInstance call sets the event that every instance
     * reads. It is not stored in the arguments.
     */
    private static Event eventInfo;

    private LoadingDialog loadingDialog;

    boolean isUpdate;

    /**
     * isUpdate is set on the field and also saved in the arguments, from which onAttach restores
     * it.
     */
    public static RegisterEventsFragment newInstance(Event event, boolean isUpdate) {
        RegisterEventsFragment f = new RegisterEventsFragment();
        eventInfo = event;
        f.isUpdate = isUpdate;
        Bundle args = new Bundle();
        args.putBoolean("isUpdate", isUpdate);
        f.setArguments(args);
        return f;
    }

    /**
     * Both helpers do nothing until onAttach has created the dialog. showLoading replaces the
     * field with the dialog returned by showNewLoading.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog = loadingDialog.showNewLoading(false);
        }
    }

    @Override
    public void onRecordClick(Record record) {
        // Records at publicSecurityLevel ask for confirmation. Yes changes their security through
        // requestPublic before registering, and No registers nothing.
        if (record.security == Record.publicSecurityLevel) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle("");
            builder.setMessage(getResources().getString(R.string.noti_events_record_public_request));
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPublic(record);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), null);
            builder.create().show();
            return;
        }
        registerRecord(record);
    }

    public void loadRecords(final int offs) {
        Log.d("====offs", "" + offs);
        // offs is the number of records already loaded, and 0 means a first load or a refresh.
        ServerApi2.loadEventList(requireActivity(), eventInfo, offs, new ServerApi2.RecordListCallback() {
            @Override
            public void onResult(Vector<Record> records, long total, boolean isHasMore, String error) {
                if (error == null) {
                    if (records != null) {
                        if (records.size() != 0) {
                            // show
                            viewSwitcher.setDisplayedChild(1);
                            // A first page or a refresh replaces the list and later pages append.
                            // For example, a first page of 20 sets offset to 20, and the next
                            // load-more asks from 20.
                            if (offs == 0) {
                                adapter.clear();
                            }
                            adapter.addRecords(records);
                            offset += records.size();
                        } else {
                            // An empty page switches to child 0 only on a first load or refresh.
                            if (offs == 0) viewSwitcher.setDisplayedChild(0);
                        }
                    } else {
                        Log.d("====vector", "null");
                    }

                    // The empty-state view appears only when no record at all has been loaded
                    // after this response.
                    if (offset == 0) noSongView.setVisibility(View.VISIBLE);
                    // Load-more stays enabled only while the server reports more records.
                    listView.setPullLoadEnable(isHasMore);

                } else {
                    ToastHelper.showSuccessToast(getActivity(), error);
                }
                // This runs on success and on error alike, so the pull indicators stop and the
                // dialog closes either way.
                refreshList();
                hideLoading();
            }
        });
    }

    void requestPublic(final Record record) {
        showLoading();
        // On success the record returned in the callback is registered. On error only the message
        // is shown.
        ServerApi2.setSecurity(requireActivity(), record, Record.defaultSecurityLevel, new ServerApi2.ItemCallback() {
            @Override
            public void onItem(Record record, String error) {
                hideLoading();
                if (error == null) {
                    registerRecord(record);
                } else {
                    ToastHelper.showSuccessToast(activity, error);
                }
            }
        });
    }

    void registerRecord(Record record) {

        if (isUpdate) {
            // In update mode the profile must already hold a registration for this event with a
            // different record. Otherwise a message is shown and the activity closes without any
            // server call.
            Campaign campaign = AppConfig.getCurrentProfile().findEntry(eventInfo);
            if (campaign == null || campaign.register == null
                    || (campaign.register.record != null && record.getId() == campaign.register.record.getId())) {
                ToastHelper.showErrorToast(hostActivity , getResources().getString(R.string.noti_events_update_record_already));
                activity.finish();
                return;
            }
            BaseModel old = campaign.register.record;
            // An earlier record with a positive id selects the update message, and any other case
            // selects the registration message.
            final boolean update = old != null && old.getId() > 0;

            showLoading();
            ServerApi2.sendEvent(requireActivity(), eventInfo, record, new ServerApi2.EventCallback2() {
                @Override
                public void onEvent(Event event, Record record, String error) {
                    hideLoading();
                    if (error == null) {
                        // After a successful send, listeners on the default EventBus get a
                        // ValueHolder(20). The new record is then written into the campaign and
                        // the profile is saved before the activity finishes.
                        EventBus.getDefault().post(new ValueHolder(20));
                        if (update) {
                            ToastHelper.showErrorToast(hostActivity , getResources().getString(R.string.noti_events_update_record_success));
                        } else {
                            ToastHelper.showErrorToast(hostActivity ,getResources().getString(R.string.noti_events_register_record_success));
                        }
                        campaign.register.record = record;
                        AppConfig.saveCurrentProfile(AppConfig.getCurrentProfile());
                        activity.finish();
                    } else {
                        // On error the activity is not finished, so the list stays open.
                        ToastHelper.showSuccessToast(activity, error);
                    }
                }
            });
            return;
        } else {
            // Outside update mode the record is only handed to CommentTracker, and the activity
            // finishes right after.
            CommentTracker.getInstance().selectRecord(record);
        }

        activity.finish();
    }

    public void refreshList() {
        this.listView.stopRefresh();
        this.listView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        // After half a second the offset is reset to 0, so the load treats it as a refresh and
        // clears the adapter before adding the first page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                offset = 0;
                loadRecords(offset);
            }
        }, 500);
    }

    @Override
    public void onLoadMore() {
        // Loading continues from the number of records loaded so far.
        loadRecords(offset);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity and the loading dialog are set up here. This runs before onCreateView, so
        // the showLoading call there can show the dialog.
        activity = (Activity) context;
        loadingDialog = new LoadingDialog(activity);
        Bundle args = getArguments();
        if (args != null) {
            // The argument wins when present. Otherwise the field keeps the value newInstance gave
            // it.
            isUpdate = args.getBoolean("isUpdate", isUpdate);
        }
        // hostActivity is public and may be set by the caller beforehand. Only when it is still
        // null does it default to this activity.
        if (hostActivity == null) {
            hostActivity = activity;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                activity.finish();
                break;
            case R.id.btRefresh:
                showLoading();
                // Retry checks the network again and reloads from the current offset, switching
                // between the list and the offline view.
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    viewSwitcher.setVisibility(View.VISIBLE);
                    offlineView.setVisibility(View.GONE);
                    loadRecords(offset);
                } else {
                    hideLoading();
                    viewSwitcher.setVisibility(View.GONE);
                    offlineView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btnSing:
                Intent intent = new Intent(activity, MainActivity.class);
                // Clearing the task opens MainActivity as the only activity in a fresh task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_events_register_song, null);
        showLoading();
        this.noSongView = view.findViewById(R.id.rlNoSong);
        this.noSongView.setVisibility(View.INVISIBLE);
        TextView noRecordText = noSongView.findViewById(R.id.textviewNoRecordFound);
        // startTime is in seconds. Multiplying by the long 1000L turns it into milliseconds in
        // long arithmetic for the date format.
        noRecordText.setText("Bạn chưa có bản thu nào trong thời gian từ " +
                TimeFormatter.formatDate(eventInfo.startTime * 1000L, "dd/MM/yyyy") + " đến nay, \nVui lòng thu âm bài hát mới để dự thi");
        btBack = view.findViewById(R.id.imgBack);
        btBack.setOnClickListener(this);
        btnSing = view.findViewById(R.id.btnSing);
        btnSing.setOnClickListener(this);
        offlineView = view.findViewById(R.id.offline_view);
        viewSwitcher = view.findViewById(R.id.viewswitcher);

        adapter = new RegisterRecordAdapter(getActivity());
        adapter.setListener(this);
        listView = view.findViewById(R.id.pullloadlistview);
        // Record clicks come from listeners the adapter sets on each row, so the header's shift of
        // list positions does not change which record is passed.
        View headerView = View.inflate(getActivity(), R.layout.item_textview, null);
        TextView tvTitle = headerView.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.noti_reg_list_record);
        tvTitle.setTextSize(18f);
        tvTitle.setAllCaps(true);


        listView.addHeaderView(headerView);

        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setListViewListener(this);
        listView.setAdapter(adapter);

        Button refreshButton = view.findViewById(R.id.btRefresh);
        refreshButton.setOnClickListener(this);
        // The first load starts at offset 0. When offline, the dialog shown above is closed and
        // the offline view replaces the list.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            viewSwitcher.setVisibility(View.VISIBLE);
            offlineView.setVisibility(View.GONE);
            loadRecords(offset);
        } else {
            hideLoading();
            viewSwitcher.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
