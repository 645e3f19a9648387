package com.tortefen.mykara.assets.norbezo;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.norbezo.NorbeZoFragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

/**
 * Hosts NorbeZoFragment over the whole content area. The launching intent's extras become the
 * fragment's arguments, so every key the launcher set reaches the fragment.
 */
public class NorbeZoActivity extends BaseActivity {

    private NorbeZoFragment norbeZoFragment;
    private int activityType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_earn_bean);

        Bundle bundle = getIntent().getExtras();
        activityType = bundle.getInt("activity_type");

        norbeZoFragment = new NorbeZoFragment();
        norbeZoFragment.setArguments(bundle);
        if (norbeZoFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, norbeZoFragment, "FraNorbeZo");
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs only when hasToolbar() returns false. Otherwise the press is
        // consumed here and nothing else happens.
        if (norbeZoFragment.hasToolbar()) {
            // the fragment has handled the back press
        } else {
            super.onBackPressed();
        }
    }
}
