/*
 * Hosts a UserAssetFragment directly in the activity's content view. It reuses the instance that
 * the fragment manager restored under the tag "userAssetFragment", so recreating the activity
 * never adds a second copy. Each creation applies the intent's "default_tab" extra. A RESULT_OK
 * reply to request 1001 is shown as a toast built from that reply's extras.
 */
package com.tortefen.mykara.assets.user;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.asset.UserAssetFragment;
import app.util.ToastHelper;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

public class UserAssetActivity extends BaseActivity {

	private UserAssetFragment assetFragment;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	    
		if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
            	// Show success message
            	String donation = data.getStringExtra("donation");
            	// A missing "count" extra counts as one, so a donation X with no count reads "X x
            	// 1" in the message.
            	int numGift = data.getIntExtra("count", 1);
            	ToastHelper.showErrorToast(UserAssetActivity.this, String.format(getResources().getString(R.string.did_exchange_to_diamond), donation + " x " + numGift));
            }
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.my_asset);
		assetFragment = (UserAssetFragment) getSupportFragmentManager().findFragmentByTag("userAssetFragment");
		boolean restored = assetFragment != null;
		if (!restored) assetFragment = new UserAssetFragment();
		
		if (getIntent() != null) {
			assetFragment.setCurrentTab(getIntent().getIntExtra("default_tab", 0));
		}
		
		if (!restored) {
		    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    ft.add(android.R.id.content, assetFragment, "userAssetFragment");
		    ft.commit();
		}
	}
}
