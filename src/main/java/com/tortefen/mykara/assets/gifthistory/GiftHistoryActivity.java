/*
 * Shows a RankListFragment chosen by an integer type and opens the profile of the first account
 * the fragment loads. start always sends type 2 and keeps the BaseModel in a static field.
 * onCreate reads the type from the extras and sets the title from it. It then routes the load
 * callback to openRecordDetail, applies the stored model as the fragment's category when one is
 * set, and adds the fragment over the content area.
 */
package com.tortefen.mykara.assets.gifthistory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.friends.AccountsCallback;
import app.gift.list.RankListFragment;
import app.model2.BaseModel;
import app.model2.UserProfile;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import java.util.Vector;

public class GiftHistoryActivity extends BaseActivity {
    public static BaseModel giftHistoryArgs;
    private RankListFragment historyFragment;
    private int historyType = 0;

    public static void start(Activity activity, BaseModel model) {
        // The model stays in this field until the next call to start, and onCreate passes it to
        // setCategory.
        giftHistoryArgs = model;
        Intent i = new Intent(activity, GiftHistoryActivity.class);
        i.putExtra("activityType", 2);

        activity.startActivity(i);
    }


    void openRecordDetail(UserProfile userProfile) {
        ActivityFragmentCarrier.openUserProfile(this, userProfile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_history);
        Bundle bundle = getIntent().getExtras();
        historyType = bundle.getInt("activityType");


        historyFragment = new RankListFragment();

        // Type 0 gives the redeem history title and 1 the top fan title. Any other value, such as
        // the 2 that start sends, gives an empty title.
        setToolbarTitle(historyType==0?getString(R.string.redeem_history):historyType==1?getString(R.string.top_fan):"");
        historyFragment.setSource(historyType, new AccountsCallback() {
            @Override
            public void onAccountsLoaded(Vector<UserProfile> accounts) {
                // Only the first account is opened. A null or empty result opens nothing.
                if (accounts!=null && accounts.size()>0)
                    openRecordDetail(accounts.firstElement());
            }
        });

        if (giftHistoryArgs!=null)
            historyFragment.setCategory(giftHistoryArgs);

        if (historyFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, historyFragment, "giftHistoryFragment");
            ft.commit();
        }
    }
}
