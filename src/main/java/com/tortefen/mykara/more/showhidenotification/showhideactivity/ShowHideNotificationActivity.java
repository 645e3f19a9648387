/*
 * Shows one row for each notification type, each checked from the current profile's
 * isNotificationEnabled. Done merges the checked states into the user's stored notification config
 * and sends it with ServerApi2.saveNotificationConfig, closing the screen on success. It reuses
 * the activity show/hide layout and adapter, without header, footer or delete rows. Saving needs
 * member type 3000 or more and isHvActive. onResume unlocks the adapter on the member-type test
 * alone.
 */
package com.tortefen.mykara.more.showhidenotification.showhideactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

import app.block.ShowHideAdapter;
import app.block.ShowHideItem;
import app.json.SafeJsonObject;
import app.model2.ApiPaths;
import app.model2.ServerApi2;
import v9.AppConfig;
import app.util.ToastHelper;

import java.util.ArrayList;

public class ShowHideNotificationActivity extends BaseActivity {
    ShowHideAdapter adapter;
    /**
     * The list built by loadItems; saveVisibility reads each row's checked flag from it.
     */
    ArrayList<ShowHideItem> notificationItems;

    public static void start(Activity act) {
        Intent itn = new Intent(act, ShowHideNotificationActivity.class);
        act.startActivity(itn);
    }

    /**
     * Every row gets a checked value here, unlike the activity screen, because this list has no
     * header or footer rows.
     */
    void addItem(int type, int icon, int title, int description,ArrayList<ShowHideItem> items){
        ShowHideItem item = new ShowHideItem();
        item.type = type;
        item.iconRes = icon;
        item.title = getString(title);
        item.checked = AppConfig.getCurrentProfile().user.isNotificationEnabled(item.type);

        items.add(item);
    }
    void loadItems(){
        ArrayList<ShowHideItem> items = new ArrayList<>();

        // Each number is a notification type code, passed to isNotificationEnabled and used as a
        // JSON key when saving.
        addItem(41,R.drawable.ac_friends3x,R.string.notification_friend_join_room,0 ,items);
        addItem(1,R.drawable.ac_yeuthich3x ,R.string.notification_new_like,0 ,items);
        addItem(18,R.drawable.ac_gift3x ,R.string.notification_new_gift,0 ,items);
        addItem(13,R.drawable.ac_binhluan3x ,R.string.notification_comment,0 ,items);
        addItem(2,R.drawable.ac_follow3x ,R.string.notification_follow,0 ,items);
        addItem(21,R.drawable.ac_new_duet_invitation ,R.string.notification_new_duet_invite,0 ,items);
        addItem(42,R.drawable.ac_loimoi3x ,R.string.notification_joinroom_invitation,0 ,items);
        addItem(50,R.drawable.ac_postcard3x ,R.string.notification_postcard,0 ,items);
        addItem(60,R.drawable.ac_birthday_cake3x ,R.string.notification_birthday,0 ,items);

        adapter.setItems(items);

        notificationItems = items;
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns false if the member type is below 3000 or isHvActive is false; both must pass.
     */
    boolean canEditSettings(){
        if(AppConfig.getCurrentProfile().user.getMemberType() < 3000) return false;
        if(AppConfig.getCurrentProfile().user.isHvActive() == false) return false;

        return true;
    }
    void saveVisibility(){
        if(canEditSettings() == false) {
            showRequirementDialog(this,3000,4000,0);
            return;
        }

        // Starts from the stored notification config so keys not listed here are sent as they
        // were; if there is none, it starts from an empty object.
        SafeJsonObject param = AppConfig.getCurrentProfile().user.getConfigNotification();
        if(param == null) param = new SafeJsonObject();
        // For example, if the gift row (type 18) is unchecked, the key "18" gets 1, and if the
        // follow row (type 2) is checked, "2" gets 0.
        for(ShowHideItem item : notificationItems) {
            if(item.isSelectable() == false) continue;

            // 1 marks an unchecked (hidden) type, 0 a shown one
            param.putInt(item.checked == false ? 1: 0, "" + item.type);
        }

        releaseProgressDialog();
        ServerApi2.saveNotificationConfig(ShowHideNotificationActivity.this, param, new ServerApi2.StatusCallback() {
            @Override
            public void onResult(int status, String message) {
                dismissProgressDialog();
                // On stateActive it toasts the success text and closes; otherwise it stays open
                // and shows the server's message.
                if(status == ApiPaths.stateActive){
                    ToastHelper.showErrorToast(ShowHideNotificationActivity.this,getString(R.string.success));
                    finish();
                } else {
                    ToastHelper.showSuccessToast(ShowHideNotificationActivity.this,message);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the activity show/hide layout, which provides the imgBack, tvTitle, tvDone and
        // listView views used below.
        setContentView(R.layout.activity_showhide_activities);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView textView = findViewById(R.id.tvTitle);
        textView.setText(getString(R.string.notification));
        textView.setAllCaps(true);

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

        // The adapter is created before loadItems so that setItems has a target, then attached
        // once it is filled.
        adapter = new ShowHideAdapter();
        loadItems();
        listView.setAdapter(adapter);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        if(adapter != null) {
            // Only the member type is tested here. saveVisibility still runs canEditSettings,
            // which also requires isHvActive. Users who pass have the adapter unlocked, the list
            // enabled and Done shown.
            if(AppConfig.getCurrentProfile().user.getMemberType() >= 3000) {
                adapter.locked = false;
                View view = findViewById(R.id.listView);
                view.setEnabled(true);

                adapter.notifyDataSetChanged();

                view = findViewById(R.id.tvDone);
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}
