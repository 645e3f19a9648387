package com.tortefen.mykara.assets.reward.history;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.gift.list.RankListFragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

/**
 * Hosts the redeem history, RankListFragment with its default type 0. No extras are read, so a plain intent is enough to start it.
 */
public class RedeemHistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.redeem_history));
        if (savedInstanceState != null) return;
        RankListFragment fragment = new RankListFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(android.R.id.content, fragment, "redeemHistoryFragment");
        ft.commit();
    }
}
