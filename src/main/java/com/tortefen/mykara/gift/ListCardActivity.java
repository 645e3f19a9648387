/*
 * Shows the cards of the category stored in CategoryHolder as a grid filled from the server after
 * the views are set up. Tapping a card while the network is available stores it in ThemeRepository
 * and opens ViewCardActivity; offline, only a toast is shown. The back icon starts a new
 * CategoryActivity, and the close icon and the two surrounding layouts go back.
 */
package com.tortefen.mykara.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

import app.util.NetworkUtils;
import app.util.ToastHelper;

import java.util.Vector;

import qc.CardAdapter;

import uc.CategoryHolder;
import uc.ThemeRepository;

import app.model2.Card;
import app.model2.PostcardCategory;
import app.model2.ServerApi2;

public class ListCardActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView titleView;
	private ImageView backButton;
	private ImageView closeButton;
	private GridView gridView;
	private CardAdapter adapter;
	private RelativeLayout closeLayout;
	private RelativeLayout backLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_image);

		initViews();
	}

	private void loadCards(PostcardCategory category) {
		ServerApi2.loadPostCard(this, category,
				new ServerApi2.GuestsCallback() {
					// A null message means success. An empty card list returns early and leaves
					// the grid as it was.
					@Override
					public void onResult(Vector<Card> cards, PostcardCategory category, String message) {
						if(message==null){
							if(cards.size()==0){
								return;
							}
							adapter.setItems(cards);
						}else {
							ToastHelper.showSuccessToast(ListCardActivity.this, message);
						}
					}
				});
	}

	private void initViews() {
		// The category must be set in CategoryHolder before this screen starts, which
		// CategoryActivity.openCategory does; its name becomes the title.
		PostcardCategory category = CategoryHolder.getInstance().getSelectedCategory();
		titleView = findViewById(R.id.tvTitle);
		titleView.setText(category.name);

		backButton = findViewById(R.id.imgBack);
		closeButton = findViewById(R.id.imgClose);
		gridView = findViewById(R.id.mGridView);
		gridView.setOnItemClickListener(this);

		adapter = new CardAdapter();
		gridView.setAdapter(adapter);
		closeButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		// Called only after the adapter is attached, because the callback passes the cards to
		// adapter.setItems.
		loadCards(category);

		closeLayout = findViewById(R.id.rlClose);
		closeLayout.setOnClickListener(this);
		backLayout = findViewById(R.id.rlBack);
		backLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			// CategoryActivity finished itself when it opened this screen, so going back to it
			// means starting a new one.
			startActivity(new Intent(this, CategoryActivity.class));
			finish();
			break;
		case R.id.imgClose:
			onBackPressed();
			break;
		case R.id.rlBack:
			onBackPressed();
			break;
		case R.id.rlClose:
			onBackPressed();
			break;

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Connectivity is checked at tap time. When offline, no card is stored and no screen
		// opens.
		boolean isConnected = NetworkUtils.isNetworkAvailable(this);
		if(isConnected){
			Card card = (Card) adapter.getItem(position);
			ThemeRepository.getInstance().setSelectedCard(card);
			startActivity(new Intent(this, ViewCardActivity.class));
		}else{
			ToastHelper.showSuccessToast(this, getString(R.string.internet_offline));
		}
	}

}
