package com.tortefen.mykara.assets.reward;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import reward.RedeemFragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

/**
 * Shows RedeemFragment under the redeem title. A new fragment is created only when there is no
 * saved state; a restored one is kept.
 */
public class RedeemActivity extends BaseActivity {
    private final String className = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.redeem));
        if (savedInstanceState == null) {
            RedeemFragment fragment = new RedeemFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, fragment, "redeemFragment");
            ft.commit();
        }
    }
}
