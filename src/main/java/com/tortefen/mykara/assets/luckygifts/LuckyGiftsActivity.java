/*
 * Shows a LixiFragment for a list of RewardConfig gifts. start keeps the list in a static field
 * and launches this activity for a result with request code 1002. onCreate passes that list to the
 * fragment and adds the fragment over the whole content area.
 */
package com.tortefen.mykara.assets.luckygifts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.model2.RewardConfig;

import lixi.LixiFragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

import java.util.Vector;

public class LuckyGiftsActivity extends BaseActivity {
    public static Vector<RewardConfig> luckyGifts;

    public static void start(Activity activity, Vector<RewardConfig> gifts) {
        Intent intent = new Intent(activity, LuckyGiftsActivity.class);
        // This must be set before the activity is created, because onCreate reads this field and
        // not the intent extras.
        luckyGifts = gifts;
        activity.startActivityForResult(intent, 1002);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.lixi_open));
        LixiFragment fragment = new LixiFragment();
        fragment.setLixiList(luckyGifts);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(android.R.id.content, fragment, "luckyFragment");
        ft.commit();
    }

}
