/*
 * Opens a screen for exchanging a reward for diamonds. start stores the RewardConfig in a static
 * field and then launches this activity for a result. onCreate reads that field, hands it to a
 * DiamondExchangeFragment and adds the fragment over the whole content area.
 */
package com.tortefen.mykara.assets.exchange.diamond;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.model2.RewardConfig;

import diamond.DiamondExchangeFragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

public class ExchangeDiamondActivity extends BaseActivity {

    public static RewardConfig exchangeItem;

    public static void start(Activity activity, RewardConfig giftExchange) {
        Intent intent = new Intent(activity, ExchangeDiamondActivity.class);
        // The intent carries no extras, so onCreate can only find the item because it is set here
        // before launching.
        exchangeItem = giftExchange;
        // The caller's onActivityResult sees request code 1001 when this screen finishes.
        activity.startActivityForResult(intent, 1001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.diamond_exchange));
        DiamondExchangeFragment fragment = new DiamondExchangeFragment();
        fragment.setGift(exchangeItem);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(android.R.id.content, fragment, "exchangeDiamondFragment");
        ft.commit();
    }
}
