/*
 * Builds a two-tab pager for choosing a recording. Each tab is a RecordListFragment whose "TAG"
 * argument selects the list it shows, and the tab strip is linked to the pager so tab titles come
 * from the adapter's items.
 */
package com.tortefen.mykara.chat;

import android.os.Bundle;
import android.view.View;

import adapter.FragmentTabAdapter;
import adapter.FragmentTabAdapter.TabItem;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.chat.views.RecordListFragment;

import java.util.ArrayList;

public class ActivityMyRecorded extends BaseActivity {

	ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_recorded);
		findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		pager = findViewById(R.id.viewpager);
		setTitle(R.string.choose_record);
		
		FragmentTabAdapter tabAdapter = new FragmentTabAdapter(getSupportFragmentManager());
		
		ArrayList<TabItem> tabs = new ArrayList<>();
    	Bundle bundle = new Bundle();
    	bundle.putString("TAG", "recorded");
    	
    	Fragment fr = new RecordListFragment();
    	fr.setArguments(bundle);
    	
    	TabItem tab = new TabItem(fr, getString(R.string.recorded));
    	
    	// A new Bundle keeps the second fragment's arguments apart from the first's, because
    	// setArguments keeps the Bundle it is given instead of a copy.
    	bundle = new Bundle();
    	bundle.putString("TAG", "duet");
    	fr = new RecordListFragment();
    	fr.setArguments(bundle);
    	
    	TabItem tab1 = new TabItem(fr, getString(R.string.duet));
    	
    	// Tab order follows this list: recorded first, duet second.
    	tabs.add(tab);
    	tabs.add(tab1);
		
		tabAdapter.setTabs(tabs);
		pager.setAdapter(tabAdapter);
		
		TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
	}
}
