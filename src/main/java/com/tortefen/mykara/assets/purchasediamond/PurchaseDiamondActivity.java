/*
 * Hosts the diamond purchase screen and shows a purchase guide the first time it applies. onCreate
 * looks up the fragment by tag. Only when none exists does it create the fragment, add it over the
 * content area and call showHelp, so a recreated activity reuses the restored fragment and skips
 * the guide. onActivityResult passes every result on to all attached fragments.
 */
package com.tortefen.mykara.assets.purchasediamond;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.purchase.DiamondPurchaseFragment;
import v9.AppConfig;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.more.HelpInteractionActivity;

public class PurchaseDiamondActivity extends BaseActivity {

    DiamondPurchaseFragment purchaseFragment;

    /**
     * The guide is launched only when isVietnamese() is true and "inapp_purchase_help" is not
     * set; a missing key counts as false. The same key is passed to HelpInteractionActivity.
     */
    private void showHelp() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean helpShowed = preferences.getBoolean("inapp_purchase_help", false);
        if (AppConfig.getCurrentProfile().isVietnamese() && !helpShowed) {
            HelpInteractionActivity.launch(this, "inapp_purchase_help", getString(R.string.guide_to_inapp_purchase), AppConfig.getGuidePurchaseUrl());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every attached fragment gets the result whatever the request code, so each fragment must
        // ignore codes it did not start.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.earn_diamonds));

        // After recreation the restored fragment is found here, which keeps a second copy from
        // being added on top of it.
        purchaseFragment = (DiamondPurchaseFragment) getSupportFragmentManager().findFragmentByTag("purchaseDiamondFragment");
        if (purchaseFragment == null) {
            purchaseFragment = new DiamondPurchaseFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, purchaseFragment, "purchaseDiamondFragment");
            ft.commit();
            showHelp();
        }
    }
}
