/*
 * Handles the broadcast sent after the user picks a target in a share chooser. It looks for a
 * ComponentName among the extras and logs the chosen app's label. For a "share_record" action it
 * fetches the shared record by id and reports a reward exposure for it.
 */
package com.tortefen.mykara.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.util.Log;

import java.util.Objects;

import app.util2.AppHelper;

import app.model2.Record;
import app.model2.RewardRule;
import app.model2.ServerApi2;
import v9.AppConfig;

public class ApplicationSelectorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseBundle extras = intent.getExtras();
        // An intent with no extras throws here, outside the per-key try, so the receiver stops
        // with a NullPointerException.
        Objects.requireNonNull(extras);
        for (String key : extras.keySet()) {

            try {
                // Each extra is tried as the chosen component; values of other types throw
                // ClassCastException and null values fail on getPackageName, both caught below, so
                // only ComponentName extras reach the action check.
                ComponentName app = (ComponentName) intent.getExtras().get(key);
                PackageManager packageManager = context.getPackageManager();
                final String packageName = app.getPackageName();
                ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                String applicationName = (String) packageManager.getApplicationLabel(ai);
                Log.i("a-chooser", applicationName);

                String action = (String) intent.getExtras().get("mykara_action");
                // A missing mykara_action extra makes compareTo throw, and that is caught and
                // printed like any other failure.
                if (action.compareTo("share_record") == 0) {

                    long recordId = AppHelper.parseIntSafe((String) intent.getExtras().get("record_id"));

                    if (recordId > 0) {
                        Record pp = new Record();
                        pp.setId(recordId);
                        ServerApi2.requestRecord(AppConfig.currentActivity, pp, new ServerApi2.ItemCallback() {
                            @Override
                            public void onItem(Record item, String errstr) {
                                try {
                                    RewardRule rule = AppConfig.getCurrentProfile().findItemById(3);
                                    ServerApi2.reportRewardExposure(AppConfig.currentActivity, rule, item, new ServerApi2.TextCallback() {
                                        @Override
                                        public void onMessage(String text) {

                                        }
                                    });

                                    // The increment changes only the Record object passed to this
                                    // callback; any failure here, including a null item, is caught
                                    // and printed.
                                    item.shareCount += 1;
                                }catch (Throwable tt){
                                    tt.printStackTrace();
                                }
                            }
                        });
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
