/*
 * Shows a RedeemInfoFragment under the input info title, over the whole content area.
 */
package com.tortefen.mykara.assets.reward;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import reward.RedeemInfoFragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

public class InfoToRedeemActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.input_info));
        // After recreation the fragment manager has already restored the fragment, so adding
        // another would stack a duplicate. The title is still set on every creation.
        if (savedInstanceState != null) return;
        RedeemInfoFragment fragment = new RedeemInfoFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(android.R.id.content, fragment, "inputToRedeemFragment");
        ft.commit();
    }
}
