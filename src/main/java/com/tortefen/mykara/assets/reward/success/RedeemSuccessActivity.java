/*
 * Shows a RedeemRewardFragment for a CardPurchase. start keeps the purchase in a static field
 * before launching. onCreate hands it to the existing fragment found by tag, or to a new fragment
 * added over the content area.
 */
package com.tortefen.mykara.assets.reward.success;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.model2.CardPurchase;

import redeem.RedeemRewardFragment;

import com.tortefen.mykara.activity.BaseActivity;

public class RedeemSuccessActivity extends BaseActivity {
    static CardPurchase redeemInfo;

    public static void start(Activity activity, CardPurchase rcc) {
        // Because the field is static, whichever instance is created next reads it, and it keeps
        // the last value passed to start.
        RedeemSuccessActivity.redeemInfo = rcc;
        Intent intent = new Intent(activity, RedeemSuccessActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored fragment is kept, but its reward is not saved, so it is set again.
        RedeemRewardFragment fragment = (RedeemRewardFragment) getSupportFragmentManager().findFragmentByTag("redeemSuccessFragment");
        if (fragment != null) {
            fragment.setReward(redeemInfo);
            return;
        }
        fragment = new RedeemRewardFragment();
        fragment.setReward(redeemInfo);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(android.R.id.content, fragment, "redeemSuccessFragment");
        ft.commit();
    }
}
