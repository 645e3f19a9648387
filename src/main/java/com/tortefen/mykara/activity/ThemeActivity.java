/*
 * Lets the user pick one of seven themes, starting from the theme stored in AppPreferences. A
 * check mark appears on the chosen row, and each tap previews that theme's color on the action bar
 * and status bar. Done returns the choice as the "theme" extra with RESULT_OK and finishes. Back
 * only calls onBackPressed, so this class sets no result on that path. The preview changes only
 * after a tap; the stored theme's color is not applied on create.
 */
package com.tortefen.mykara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;

import app.util.AppPreferences;

public class ThemeActivity extends BaseActivity implements View.OnClickListener
{
	private int selectedTheme;
	
	private ImageView backButton;
	private TextView doneButton;
	private TextView titleView;
	
	/**
	 * The three arrays are indexed by theme number 0 to 6, and entry i in each belongs to the same
	 * theme.
	 */
	private RelativeLayout themeLayouts[] = new RelativeLayout[7];	
	private ImageView themeChecks[] = new ImageView[7];
	
	private int themeColors[] = new int[7];
	private RelativeLayout actionBarBg;
	
	private void initViews() {
		selectedTheme = AppPreferences.getTheme(this);
		
		themeChecks[0] = findViewById(R.id.imgTheme0);
		themeChecks[1] = findViewById(R.id.imgTheme1);
		themeChecks[2] = findViewById(R.id.imgTheme2);
		themeChecks[3] = findViewById(R.id.imgTheme3);
		themeChecks[4] = findViewById(R.id.imgTheme4);
		themeChecks[5] = findViewById(R.id.imgTheme5);
		themeChecks[6] = findViewById(R.id.imgTheme6);
		
		// The stored theme is used directly as an index, so a value outside 0 to 6 would throw
		// here.
		themeChecks[selectedTheme].setVisibility(View.VISIBLE);
		
		themeLayouts[0] = findViewById(R.id.rlTheme0);
		themeLayouts[1] = findViewById(R.id.rlTheme1);
		themeLayouts[2] = findViewById(R.id.rlTheme2);
		themeLayouts[3] = findViewById(R.id.rlTheme3);
		themeLayouts[4] = findViewById(R.id.rlTheme4);
		themeLayouts[5] = findViewById(R.id.rlTheme5);
		themeLayouts[6] = findViewById(R.id.rlTheme6);
		
		themeLayouts[0].setOnClickListener(this);
		themeLayouts[1].setOnClickListener(this);
		themeLayouts[2].setOnClickListener(this);
		themeLayouts[3].setOnClickListener(this);
		themeLayouts[4].setOnClickListener(this);
		themeLayouts[5].setOnClickListener(this);
		themeLayouts[6].setOnClickListener(this);
		
		doneButton = findViewById(R.id.tvDone);
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent i = new Intent();
				i.putExtra("theme", selectedTheme);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		backButton = findViewById(R.id.imgBack);
		backButton.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		titleView = findViewById(R.id.tvTitle);
		titleView.setText(getString(R.string.more_theme));
		
		// These are color resource IDs, not colors. onClick resolves them through
		// getResources().getColor.
		themeColors[0] = R.color.color_actionbar_color0;
		themeColors[1] = R.color.color_actionbar_color1;
		themeColors[2] = R.color.color_actionbar_color2;
		themeColors[3] = R.color.color_actionbar_color3;
		themeColors[4] = R.color.color_actionbar_color4;
		themeColors[5] = R.color.color_actionbar_color5;
		themeColors[6] = R.color.color_actionbar_color6;	
		
		actionBarBg = findViewById(R.id.actionbar_common_bg_view); 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);
		
		// Runs after setContentView because every findViewById in initViews needs the inflated
		// layout.
		initViews();		
	}

	@Override
	public void onClick(View v){
		// Hiding all seven checks first, then showing one, keeps exactly one check visible.
		for(int i=0;i<7;i++){
			themeChecks[i].setVisibility(View.INVISIBLE);
		}
		
		// Only the seven theme rows register this listener. For example, tapping rlTheme3 sets
		// selectedTheme to 3, shows imgTheme3 and colors both bars with color_actionbar_color3.
		switch(v.getId()){
		case R.id.rlTheme0:
			selectedTheme = 0;
			themeChecks[0].setVisibility(View.VISIBLE);
			break;
		case R.id.rlTheme1:
			selectedTheme = 1;
			themeChecks[1].setVisibility(View.VISIBLE);
			break;
		case R.id.rlTheme2:
			selectedTheme = 2;
			themeChecks[2].setVisibility(View.VISIBLE);
			break;
		case R.id.rlTheme3:
			selectedTheme = 3;
			themeChecks[3].setVisibility(View.VISIBLE);
			break;
		case R.id.rlTheme4:
			selectedTheme = 4;
			themeChecks[4].setVisibility(View.VISIBLE);
			break;
		case R.id.rlTheme5:
			selectedTheme = 5;
			themeChecks[5].setVisibility(View.VISIBLE);
			break;
		case R.id.rlTheme6:
			selectedTheme = 6;
			themeChecks[6].setVisibility(View.VISIBLE);
			break;
		}
		// The range check keeps the themeColors lookup inside the seven-entry array.
		if (selectedTheme >= 0 && selectedTheme <= 6) {
			actionBarBg.setBackgroundColor(getResources().getColor(themeColors[selectedTheme]));
			getWindow().setStatusBarColor(getResources().getColor(themeColors[selectedTheme]));
		}
	}

}
