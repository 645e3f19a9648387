package com.tortefen.mykara.assets.reward;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import reward.RedeemFragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

/**
 * Shows RedeemFragment under the redeem title. A new fragment is created on every onCreate call,
 * without a tag lookup.
 */
public class RedeemActivity extends BaseActivity {
    private final String className = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.redeem));
        RedeemFragment fragment = new RedeemFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(android.R.id.content, fragment, "redeemFragment");
        ft.commit();
    }
}
