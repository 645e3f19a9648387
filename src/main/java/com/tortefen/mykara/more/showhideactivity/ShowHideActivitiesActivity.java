/*
 * Shows a list of activity types the user can show or hide, plus a header, an "all" row, a footer
 * and a delete-history row, each type row starting checked from the current profile's user
 * setting. The Done button sends the checked states to the server as a JSON map from type code to
 * 0 or 1 through ServerApi2.updateConfigActivities and closes the screen on success. The delete
 * row reaches the adapter listener with status 1, which opens a confirm dialog and then calls
 * deleteActivityHistory, posting a ValueHolder on EventBus on success. Both actions first pass
 * canDeleteHistory; users who fail it get showRequirementDialog instead.
 */
package com.tortefen.mykara.more.showhideactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

import app.block.ShowHideAdapter;
import app.block.ShowHideItem;
import app.callbacks.StatusCallback;
import app.event.ValueHolder;
import app.json.SafeJsonObject;
import app.model2.ApiPaths;
import app.model2.ServerApi2;
import v9.AppConfig;
import app.util.ToastHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ShowHideActivitiesActivity extends BaseActivity {
    /**
     * Created in onCreate before loadItems runs, because loadItems calls setItems and sets the
     * listener on it; onResume checks it for null.
     */
    ShowHideAdapter adapter;
    /**
     * The list built by loadItems; saveVisibility reads each item's checked flag from it.
     */
    ArrayList<ShowHideItem> activityItems;

    public static void start(Activity act) {
        Intent itn = new Intent(act, ShowHideActivitiesActivity.class);
        act.startActivity(itn);
    }

    /**
     * Makes one row and adds it to items. A description id of 0 means the row has none, so
     * getString is skipped for it. Only selectable rows get a checked value from
     * isActivityEnabled; the other rows keep the default. It returns the row so a caller can
     * change it later.
     */
    ShowHideItem addItem(int type, int icon, int title, int description,ArrayList<ShowHideItem> items){
        ShowHideItem item = new ShowHideItem();
        item.type = type;
        item.iconRes = icon;
        item.title = getString(title);
        if(description != 0){
            item.description = getString(description);
        }
        if(item.isSelectable()){
            item.checked = AppConfig.getCurrentProfile().user.isActivityEnabled(type);
        }
        items.add(item);
        return item;
    }
    void loadItems(){
        ArrayList<ShowHideItem> items = new ArrayList<>();
        addItem(ShowHideItem.TYPE_HEADER,0,R.string.ac_secment_showhide,0 ,items);
        // Kept in allItem so its checked flag can be set once every row is in the list.
        ShowHideItem allItem = addItem(ShowHideItem.TYPE_ITEM,R.drawable.ac_hideall3x,R.string.ac_show_all,R.string.ac_show_all_desc,items);
        // The numbers are the activity type codes: addItem passes each one to isActivityEnabled,
        // and saveVisibility uses it as a JSON key.
        addItem(2, R.drawable.ac_follow3x,R.string.ac_show_follow      ,0,items);
        addItem(10,R.drawable.ac_banthudon3x ,R.string.ac_show_create_record_activity,0 ,items);
        addItem(20,R.drawable.ac_banthudoi3x ,R.string.ac_show_semi_activity,0 ,items);
        addItem(22,R.drawable.ac_hoanthanh_banthudoi3x ,R.string.ac_show_duet_activity,0 ,items);
        addItem(5,R.drawable.ac_play3x ,R.string.ac_show_playing_record,0 ,items);
        addItem(3,R.drawable.ac_share3x ,R.string.ac_show_share_record,0 ,items);
        addItem(1,R.drawable.ac_yeuthich3x ,R.string.ac_show_like_record,0 ,items);
        addItem(13,R.drawable.ac_binhluan3x ,R.string.ac_show_comment,0 ,items);
        addItem(41,R.drawable.ac_thamgiaphonghat3x ,R.string.ac_show_room_join,0 ,items);
        addItem(11,R.drawable.ac_thamgia_sukien3x ,R.string.ac_show_event_joining,0 ,items);
        addItem(43,R.drawable.ac_sukien_phonghat3x ,R.string.ac_show_event_joining_room,0 ,items);
        addItem(ShowHideItem.TYPE_FOOTER,0,R.string.ac_secment_delete_all,0 ,items);
        addItem(ShowHideItem.TYPE_DELETE,R.drawable.ac_clearall3x,R.string.ac_delte_all_activities_history,0 ,items);

        // Set only after the full list exists, so hasNoBlockedItem sees every row.
        allItem.checked = AppConfig.getCurrentProfile().user.hasNoBlockedItem(items);
        adapter.setItems(items);

        activityItems = items;
        // The adapter reports status 1 from the delete row; every other status is ignored here.
        adapter.listener = new StatusCallback() {
            @Override
            public void onStatus(int status, String message) {
                if(status == 1){
                    showDeleteAllDialog();
                }
            }
        };

        adapter.notifyDataSetChanged();
    }

    boolean canDeleteHistory(){
        // Both checks must pass: a member type of 2999 fails whatever isHvActive returns, and 3000
        // with isHvActive false also fails.
        if(AppConfig.getCurrentProfile().user.getMemberType() < 3000) return false;
        if(AppConfig.getCurrentProfile().user.isHvActive() == false) return false;

        return true;
    }
    void showDeleteAllDialog(){
        if(canDeleteHistory() == false) {
            // Passes the same 3000 threshold that canDeleteHistory tests, and returns without
            // opening the confirm dialog.
            showRequirementDialog(this,3000,4000,0);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.ac_delete_all_activities_confirm);
        // A null listener lets the cancel button simply dismiss the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ac_delete_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                releaseProgressDialog();
                ServerApi2.deleteActivityHistory(ShowHideActivitiesActivity.this, null, new ServerApi2.StatusCallback() {
                    @Override
                    public void onResult(int status, String message) {
                        dismissProgressDialog();

                        // On stateActive it toasts the success text and posts ValueHolder 81 for
                        // any EventBus subscribers; on any other status it toasts the server's
                        // message.
                        if(status == ApiPaths.stateActive){
                            ToastHelper.showErrorToast(ShowHideActivitiesActivity.this,getString(R.string.success));
                            EventBus.getDefault().post(new ValueHolder(81, null));
                        } else {
                            ToastHelper.showSuccessToast(ShowHideActivitiesActivity.this,message);
                        }
                    }
                });

            }
        });

        builder.show();

    }
    /**
     * Runs when Done is tapped. It is gated like the delete action, then merges the checked flags
     * into the user's stored activity config and sends the result.
     */
    void saveVisibility(){
        if(canDeleteHistory() == false) {
            showRequirementDialog(this,3000,4000,0);
            return;
        }
        for(ShowHideItem item : activityItems){
            if(item.type == ShowHideItem.TYPE_ITEM) break;
        }

        // Starts from the stored config, so keys for types not shown on this screen go out
        // unchanged; with no stored config it starts from an empty object.
        SafeJsonObject param = AppConfig.getCurrentProfile().user.getConfigActivities();
        if(param == null) param = new SafeJsonObject();
        // For example, if type 13 is unchecked, the key "13" gets 1, and if type 2 is checked, "2"
        // gets 0. Non-selectable rows add no key.
        for(ShowHideItem item : activityItems) {
            if(item.isSelectable() == false) continue;

            // 1 marks an unchecked (hidden) type, 0 a shown one
            param.putInt(item.checked == false ? 1: 0, "" + item.type);
        }

        // A "0" key is dropped before sending, whether it came from the stored config or from a
        // row.
        if(param.hasValue("0")){
            param.remove("0");
        }

        releaseProgressDialog();
        ServerApi2.updateConfigActivities(ShowHideActivitiesActivity.this, param, new ServerApi2.StatusCallback() {
            @Override
            public void onResult(int status, String message) {
                dismissProgressDialog();
                // On success the screen closes; on failure it stays open with the server's
                // message.
                if(status == ApiPaths.stateActive){
                    ToastHelper.showErrorToast(ShowHideActivitiesActivity.this,getString(R.string.success));
                    finish();
                } else {
                    ToastHelper.showSuccessToast(ShowHideActivitiesActivity.this,message);
                }
            }
        });
    }

    /**
     * Order matters here: the adapter must exist before loadItems fills it, and it is attached to
     * the RecyclerView only after the list is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showhide_activities);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView textView = findViewById(R.id.tvTitle);
        textView.setText(getString(R.string.private_activity));
        textView.setAllCaps(true);

        // The Done view is made visible and wired to saveVisibility.
        textView = findViewById(R.id.tvDone);
        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVisibility();
            }
        });

        RecyclerView listView = findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new ShowHideAdapter();

        loadItems();

        listView.setAdapter(adapter);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * When the user passes canDeleteHistory, this enables the list, redraws its rows and shows
     * Done. When the check fails, nothing is changed here.
     */
    @Override
    @Subscribe
    public void onResume() {
        super.onResume();
        if(adapter != null) {

            if(canDeleteHistory() == true) {
                View view = findViewById(R.id.listView);
                view.setEnabled(true);

                adapter.notifyDataSetChanged();

                view = findViewById(R.id.tvDone);
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}
