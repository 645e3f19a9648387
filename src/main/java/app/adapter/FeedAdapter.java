/*
 * Backs a list view with one vector of TransferItem rows of four kinds: a promotion row (type 26),
 * banner rows (type 27), a membership ad row (type 25) and record rows (any other type). addItems
 * appends a page, inserts banner rows only while showAds is set and no banner row is present yet,
 * then lets FeedAdManager add ad rows before redrawing. Every redraw through notifyDataSetChanged
 * re-pins the promotion row at index 0 while FloatingBannerController reports cached banners.
 * getView builds a separate view for each row kind, and for record rows wires like, profile, play,
 * comment and menu taps to the matching screens and helpers.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.CommentActivity;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.recorder.PlayerActivity;

import app.ads.FeedAdManager;
import app.ads.InterstitialAdManager;
import app.avatar2.TransferItem;
import app.banner2.BannerItemHandler;
import app.banner2.FloatingBannerController;
import app.callback.SongCallback;
import app.comment.CommentTracker;
import app.dialog2.ShareMenuHelper;
import app.dialog2.ToggleSongTask;
import app.feed2.ViewContext;
import app.model2.Banner2;
import app.model2.BannerManager;
import app.model2.Record;
import app.model2.UserProfile;
import app.util.UserNameSpans;

import java.util.ArrayList;
import java.util.Vector;

public class FeedAdapter extends BaseAdapter {

	private Activity activity;
	private UserNameSpans.UserSelectListener profileCallback;
	
	/**
	 * The single row store; it is handed as is to FeedAdManager and to PlayerActivity, so those
	 * calls work on these same rows.
	 */
	private Vector<TransferItem> items = new Vector<TransferItem>();

	public interface OnProfileClickListener {
		void onProfileClick(UserProfile profile);
	}
	
	private OnProfileClickListener listener;

	public FeedAdapter(Activity activity, UserNameSpans.UserSelectListener callback) {

		this.activity = activity;
		this.profileCallback = callback;
	}

	/**
	 * Also drops banner and promotion rows; the promotion row returns on the redraw below if
	 * banners are cached, and banner rows return on the next addItems because hasBannerRows is
	 * then false.
	 */
	public void clearItems() {
		this.items.clear();
		notifyDataSetChanged();
	}

	/**
	 * FeedAdManager receives the live vector and may insert ad rows into it before the list is
	 * redrawn.
	 */
	public void refreshAds() {
		FeedAdManager.getInstance().insertAdRows(activity, items);
		notifyDataSetChanged();
	}
	
	/**
	 * Banners are inserted one by one in list order, and the cell index counts every row already
	 * present, including a pinned promotion row. Example: with 10 rows after addAll, a banner with
	 * cell index 3 lands at index 3, while one with index 12 is appended as row 11.
	 */
	public void addItems(Vector<TransferItem> items) {
		this.items.addAll(items);
		if (showAds && !hasBannerRows()){
			// Banner rows go to their configured cell index, or to the end
			ArrayList<Banner2> openBanners = BannerManager.getInstance().getBannersByType(Banner2.openTypeTwo);
			if (openBanners != null && openBanners.size() > 0){
				for (Banner2 banner : openBanners) {
					TransferItem item = new  TransferItem();
					item.setType(27);
					item.tag = banner;
					if(banner.getCellIndex() < this.items.size()){
						this.items.insertElementAt(item, banner.getCellIndex());
					}
					else{
						this.items.add(item);
					}
				}
			}
		}
		refreshAds();
	}
	
	/**
	 * Linear scan; a single type-27 row anywhere blocks further banner insertion, so later pages
	 * add no duplicates.
	 */
	private boolean hasBannerRows() {
		for (TransferItem row : this.items) {
			if (row.getType() == 27) {
				return true;
			}
		}
		return false;
	}

	public void setOnProfileClickListener(OnProfileClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is just the position, so IDs shift whenever rows are inserted ahead of a row.
		return position;
	}
	/**
	 * Created once and reused, so removeElement below finds the earlier copy and the list never
	 * holds two promotion rows.
	 */
	TransferItem promoItem;
	@Override
	public void notifyDataSetChanged() {
		// Keep the promotion row pinned at the top while banners are cached
		if (FloatingBannerController.hasCachedBanners()){
			if (promoItem == null) {
				promoItem = new app.avatar2.TransferItem();
				promoItem.setType(26);
			}
			// Removing and re-inserting on each redraw keeps the row at index 0 even after
			// addItems or the ad manager put rows in front of it.
			items.removeElement(promoItem);
			items.insertElementAt(promoItem, 0);
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// Matches the four values 0 to 3 returned by getItemViewType.
		return 4;
	}
	
	
	@Override
	public int getItemViewType(int position) {

		// Mapping: type 26 gives 2, 27 gives 3, 25 gives 1, and every other type gives 0 (record
		// row).
		TransferItem item = items.elementAt(position);
		if(item.getType() == 26){
			return 2;
		}
		if(item.getType() == 27){
			return 3;
		}
		if (item.getType() == 25){
			return 1;
		}
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled promotion view carries its controller as tag, and its auto scroll is resumed;
		// otherwise a new controller supplies the view.
		if (getItemViewType(position) == 2  ) {
			FloatingBannerController controller;
	        if (convertView != null) {
	        	controller = (FloatingBannerController)convertView.getTag();
	        	controller.resumeAutoScroll();
	        } 
	        else {
	        	controller = new FloatingBannerController(activity);
	        }
	        return controller.getRootView();
		}
		
		final TransferItem item = (TransferItem) getItem(position);
		if (getItemViewType(position) == 3 ) {
			Banner2 banner = (Banner2)item.tag;
			return BannerItemHandler.bindCell(MainActivity.getInstance(),banner, convertView);
		}
		if (getItemViewType(position) == 1) {
			// The membership ad view is inflated once per recycled view with a ViewContext tag; a
			// tap opens registration.
			ViewContext viewContext = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_golden_member_ads_feed, null);
				viewContext = new ViewContext(parent.getContext(), convertView);
				convertView.setTag(viewContext);
			} else {
				viewContext = (ViewContext) convertView.getTag();
			}
			viewContext.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityDangkyHoivien.openRegistration(activity);
				}
			});
			return convertView;
		}
		FeedItemHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_following_sang_liked_played_v2, null);
			holder = new FeedItemHolder(convertView, activity);
			convertView.setTag(holder);

		} else {
			holder = (FeedItemHolder) convertView.getTag();
		}
		// The record is resolved once per bind and captured by every listener below.
		final Record record = item.resolveDetail();
		holder.bind(item, profileCallback);
		// The clicked checkbox's tag is taken as the row, given the current position and checkbox,
		// and passed with this adapter to ToggleSongTask.
		holder.likeCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				TransferItem tag = (TransferItem) cb.getTag();
				tag.setIndex(position);
				tag.setCheckBox(cb);
				new ToggleSongTask(activity, FeedAdapter.this, tag, position).execute();
			}
		});
		
		holder.headerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onProfileClick(record.recorder);
			}
		});
		
		holder.coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				InterstitialAdManager adManager = InterstitialAdManager.getInstance();
				// When an interstitial is shown, this tap does not start playback.
				if(adManager.show()){
					return;
				}

				PlayerActivity.startWithRecord(activity, record, items);				
				activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			}
		});
		convertView.findViewById(R.id.commentButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, CommentActivity.class);
				// The intent carries no extras; the record reaches the comment screen only through
				// CommentTracker.
				CommentTracker.getInstance().setRecord(record);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		
		holder.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The more button and a long press on the cover open the same song menu with a
				// callback that does nothing.
				ShareMenuHelper.showSongMenu(activity, record, new SongCallback() {
					@Override
					public void onRecordPublished(Record record) {

					}
				});
			}
		});
		
		holder.coverImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ShareMenuHelper.showSongMenu(activity, record, new SongCallback() {
					@Override
					public void onRecordPublished(Record record) {

					}
				});
				return true;
			}
		});
		return convertView;
	}

	/**
	 * Read only by addItems; clearing it stops banner insertion but not ad rows from refreshAds.
	 */
	public boolean showAds = true;

}
