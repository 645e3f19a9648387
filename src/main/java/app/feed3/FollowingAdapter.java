/*
 * Feeds a ListView with rows built from a Vector of TransferItem entries, picking one of several
 * row layouts and view holders per view type and wiring each row's taps to players, comments,
 * share menus, events, rooms and membership screens. Callers append entries with addItems, which
 * also splices in type 27 banner entries from BannerManager and then calls refresh, which hands
 * the list to the feed ad manager before notifying the list view. getItemViewType turns type 43
 * Campaign entries into 11 or 43 depending on their event and room, and getViewTypeCount reserves
 * ids 0 to 43 so the ListView can recycle rows per type. Like and follow taps start ToggleSongTask
 * or FollowUserTask with this adapter, the tapped item and its position.
 */
package app.feed3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.CommentActivity;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.eventroom.EventRoomActivity;
import com.tortefen.mykara.findfriend.ActivityInviteFriend;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.ads.FeedAdManager;
import app.ads.InterstitialAdManager;
import app.avatar2.TransferItem;
import app.banner2.BannerItemHandler;
import app.callbacks.ResultCallback;
import app.dialog2.FollowUserTask;
import app.dialog2.ShareMenuHelper;
import app.dialog2.ToggleSongTask;
import app.event3.EventDetailFragment;
import app.feed2.ViewContext;
import app.json.RoomEntryManager;
import app.model2.Activity2;
import app.model2.Banner2;
import app.model2.BannerManager;
import app.model2.Campaign;
import app.model2.Comment;
import app.model2.Event;
import app.model2.Record;
import app.model2.Room;
import app.model2.SongStats;
import app.model2.UserProfile;
import app.roomlist.RoomAdapter;
import v9.AppConfig;
import app.selrovex.SongItemHolder2;
import app.selrovex.SongListFragment;
import app.util.UserNameSpans;

import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;

import app.callback.SongCallback;

import app.comment.CommentTracker;

import java.util.ArrayList;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every row type id that getItemViewType can return must be below getViewTypeCount, because
 * ListView keeps one recycle bin per type and rejects larger ids.
 */
public class FollowingAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Passed to every holder bind call so that user names shown in a row can report taps.
	 */
	private UserNameSpans.UserSelectListener callback;
	/**
	 * Optional; every click handler that uses it checks for null first, so rows still render when
	 * it is unset.
	 */
	private OnItemActionListener listener;
	/**
	 * Backing list of the feed. The whole list, not only the tapped record, is passed to
	 * PlayerActivity.startWithRecord.
	 */
	private Vector<TransferItem> items = new Vector<>();

	/**
	 * The list that the type 0 header row's SuggestSectionHolder displays.
	 */
	private ArrayList<UserProfile> headUsers = new ArrayList<>();
	/**
	 * When true, the next recycled type 0 row rebinds headUsers and clears the flag, so the list
	 * is pushed to a holder once per change instead of on every getView.
	 */
	private boolean headDirty = false;
	/**
	 * Receives onResult(null, 0, room) when a room in a type 40 to 43 row is clicked; while it is
	 * null those clicks do nothing.
	 */
	public ResultCallback actionHandler;

	public FollowingAdapter(Context context, UserNameSpans.UserSelectListener callback) {
		this.context = context;
		this.callback = callback;
	}

	public void clearItems() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Passes the list to FeedAdManager.removeAdItems before notifying, so the view always redraws
	 * from the list as that call leaves it.
	 */
	public void refresh() {
		FeedAdManager.getInstance().removeAdItems(context, items);
		notifyDataSetChanged();
	}

	/**
	 * Banners are placed by their own cell index after the new entries are appended, so each index
	 * counts positions in the whole list. With 5 entries, a banner at index 2 goes before the old
	 * third entry and the list grows to 6, while a banner at index 9 is appended. Banners are
	 * handled in the order returned, so later indexes already count earlier inserted banners.
	 */
	public void addItems(Vector<TransferItem> v) {
		items.addAll(v);
		ArrayList<Banner2> banners = BannerManager.getInstance().getBannersByType(Banner2.openTypeOne);
		if (banners != null && banners.size() > 0) {
			for (Banner2 banner : banners) {
				TransferItem transferItem = new TransferItem();
				transferItem.setType(27);
				transferItem.tag = banner;
				if (banner.getCellIndex() < items.size()) {
					items.insertElementAt(transferItem, banner.getCellIndex());
				} else {
					items.add(transferItem);
				}
			}
		}
		// Runs after the banner inserts so one refresh and one notify cover both the new entries
		// and the banners.
		refresh();
	}

	public void setListener(OnItemActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// elementAt throws for a position outside the list, so positions must come from getCount.
		return items == null ? null : items.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it changes whenever a banner or entry is inserted before
		// a row.
		return position;
	}

	/**
	 * Only type 43 entries whose payload is a Campaign are remapped; any other entry keeps its own
	 * type. Example: a Campaign whose event has type7 3 gives 11; with no such event but a
	 * register room of nonzero id it gives 43; otherwise it gives 11.
	 */
	@Override
	public int getItemViewType(int position) {
		TransferItem item = (TransferItem) getItem(position);
		if ( item.getType() == 43 &&
				item.getFile().entry instanceof Campaign) {
			if (((Campaign) item.getFile().entry).event != null
					&& ((Campaign) item.getFile().entry).event.type7 == 3) {
				return 11;
			} else if (((Campaign) item.getFile().entry).register != null
					&& ((Campaign) item.getFile().entry).register.room != null
					&& ((Campaign) item.getFile().entry).register.room.getId() != 0) {
				return 43;
			}
			return 11;
		}
		return item.getType();
	}

	@Override
	public int getViewTypeCount() {
		// Covers every id from 0 to 43, including the 43 returned above. An entry type of 44 or
		// more would break view recycling.
		return 44;
	}

	public interface OnItemActionListener {
		void onUserClick2(UserProfile user);
		void onItemClick(TransferItem item);
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// The type is computed before the item is fetched because it decides which layout and
		// holder cast below are valid for convertView.
		int type = getItemViewType(position);
		final TransferItem item = (TransferItem) getItem(position);
		switch (type) {
			case 0: {
				SuggestSectionHolder holder;
				if (convertView == null) {
					// On first inflation the holder is filled with headUsers directly, without
					// looking at headDirty.
					convertView = LayoutInflater.from(context).inflate(R.layout.item_following_head_new_style, null);
					holder = new SuggestSectionHolder(convertView);
					convertView.setTag(holder);
					holder.setSuggestions(headUsers);
				} else {
					holder = (SuggestSectionHolder) convertView.getTag();
					if (headDirty) {
						headDirty = false;
						holder.setSuggestions(headUsers);
					}
				}
				break;
			}
			case 1:
			case 3:
			case 5:
			case 13:
			case 14:
			case 16:
				// A recycled view is reused only if its id matches this layout and the item
				// resolves a Record. Otherwise a fresh row is inflated, so the cast to
				// RecordFeedHolder below cannot see a holder from another layout.
				if (convertView != null && (convertView.getId() != (R.id.item_following_sang_liked_played_v2)
						|| item.resolveDetail() == null)) {
					convertView = null;
				}
				RecordFeedHolder holderRecord;
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_following_sang_liked_played_v2, null);
					holderRecord = new RecordFeedHolder(convertView, context);
					convertView.setTag(holderRecord);
				} else {
					holderRecord = (RecordFeedHolder) convertView.getTag();
				}
				final Record performance = item.resolveDetail();
				// Without a resolved record nothing is bound and no action buttons are wired. Only
				// the whole-row click below is set.
				if (performance != null) {
					holderRecord.bindWithActions(item, callback);
					holderRecord.likeCheck.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The TransferItem is read from the checkbox tag, not taken from the
							// closure. It is given its index and checkbox so the toggle task,
							// which also gets this adapter and the position, can find the row it
							// changed.
							CheckBox checkBox = (CheckBox) v;
							TransferItem transferItem = (TransferItem) checkBox.getTag();
							transferItem.setIndex(position);
							transferItem.setCheckBox(checkBox);
							ToggleSongTask task = new ToggleSongTask(context, FollowingAdapter.this, transferItem, position);
							task.execute();
						}
					});
					convertView.findViewById(R.id.imgFThumbnailrecord).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// When the interstitial manager reports that it showed an ad, this tap
							// is used up by the ad and the player is not opened.
							if (InterstitialAdManager.getInstance().show()) {
								return;
							}
							Record pefor = item.resolveDetail();
							PlayerActivity.startWithRecord((Activity) context, pefor, items);
						}
					});
					holderRecord.moreIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ShareMenuHelper.showSongMenu(context, item.resolveDetail(), new SongCallback() {
								public void onRecordPublished(final Record object) {
								}
							});

						}
					});
					holderRecord.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							ShareMenuHelper.showSongMenu(context, item.resolveDetail(), new SongCallback() {
								public void onRecordPublished(final Record object) {
								}
							});
							return true;
						}
					});
					holderRecord.thumbnail.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (InterstitialAdManager.getInstance().show()) {
								return;
							}
							PlayerActivity.startWithRecord((Activity) context, item.resolveDetail(), items);
							((Activity) context).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
						}
					});
					holderRecord.lnHeader.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The profile opened depends on the entry type: SongStats gives its
							// user, Comment gives the recorder of its record, and Record gives its
							// recorder. Any other entry leaves user null and the tap does nothing.
							if (listener != null) {
								UserProfile user = null;
								Object entry = item.getFile().entry;
								if (entry instanceof SongStats) {
									user = ((SongStats) entry).user;
								} else if (entry instanceof Comment) {
									user = ((Comment) entry).record.recorder;
								} else if (entry instanceof Record) {
									user = ((Record) entry).recorder;
								}
								if (user != null) {
									listener.onUserClick2(user);
								}
							}
						}
					});
					
					convertView.findViewById(R.id.commentButton).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The record is handed over through the CommentTracker singleton
							// rather than as an Intent extra, so it is set before startActivity.
							Intent intent = new Intent(context, CommentActivity.class);
							CommentTracker.getInstance().setPerformance(item.resolveDetail());
							context.startActivity(intent);

							((Activity) context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						}
					});
					holderRecord.imgFComment.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, CommentActivity.class);
							CommentTracker.getInstance().setPerformance(item.resolveDetail());
							context.startActivity(intent);

							((Activity) context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						}
					});

				}
				// Set for every row of these types, even when no record resolved, so the listener
				// always gets row taps.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onItemClick(item);
						}
					}
				});
				break;
			case 2:
				// Recycling rule for follow rows: a view with a different id is dropped and a
				// fresh one is inflated.
				if (convertView != null && convertView.getId() != (R.id.item_following_followed)) {
					convertView = null;
				}
				FollowFeedHolder holderFollow;
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_following_follwed_v2, null);
					holderFollow = new FollowFeedHolder(convertView, context);
					convertView.setTag(holderFollow);
				} else {
					holderFollow = (FollowFeedHolder) convertView.getTag();
				}
				// Only UserProfile payloads are bound and wired. For other payloads the recycled
				// row keeps whatever it showed before.
				if (item.getFile().entry instanceof UserProfile) {
					// Visibility is reset before binding, because a recycled row may still show
					// the spinner or checkbox state left by an earlier row's follow task.
					holderFollow.followCheck.setVisibility(View.VISIBLE);
					holderFollow.progressBar.setVisibility(View.GONE);
					item.setProgressBar(holderFollow.progressBar);
					holderFollow.bindFollow(item, callback);
					holderFollow.followCheck.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CheckBox checkBox = (CheckBox) v;
							TransferItem transferItem = (TransferItem) checkBox.getTag();
							transferItem.setCheckBox(checkBox);
							transferItem.setIndex(position);
							// The progress bar stored on the bound item is copied to the tagged
							// item, so the follow task can reach this row's spinner.
							transferItem.setProgressBar(item.getProgressBar());
							FollowUserTask task = new FollowUserTask(context, FollowingAdapter.this, transferItem, position);
							task.execute();
						}
					});
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.onItemClick(item);
							}
						}
					});
				}
				break;
			case 10:
				if (convertView != null && convertView.getId() != (R.id.item_following_sang_liked_played_v2)) {
					convertView = null;
				}
				RecordFeedHolder holderRecord2;
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_following_sang_liked_played_v2, null);
					holderRecord2 = new RecordFeedHolder(convertView, context);
					convertView.setTag(holderRecord2);
				} else {
					holderRecord2 = (RecordFeedHolder) convertView.getTag();
				}

				// These rows are wired only when the payload is a Record, read directly from the
				// file entry instead of through resolveDetail.
				if (item.getFile().entry instanceof Record) {
					// When the feed item's user is the recorder, the compact layout is bound. For
					// example, user id 7 and recorder id 7 give bindCompact, and recorder id 8
					// gives bindWithActions.
					if (item.getFile().user.getId() == ((Record) item.getFile().entry).recorder.getId()) {
						holderRecord2.bindCompact(item, callback);
					} else {
						holderRecord2.bindWithActions(item, callback);
					}
					holderRecord2.likeCheck.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CheckBox checkBox = (CheckBox) v;
							TransferItem transferItem = (TransferItem) checkBox.getTag();
							transferItem.setIndex(position);
							transferItem.setCheckBox(checkBox);
							ToggleSongTask task = new ToggleSongTask(context, FollowingAdapter.this, transferItem, position);
							task.execute();
						}
					});
					holderRecord2.moreIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ShareMenuHelper.showSongMenu(context, (Record) item.getFile().entry, new SongCallback() {
								public void onRecordPublished(final Record object) {
								}
							});
						}
					});
					holderRecord2.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							ShareMenuHelper.showSongMenu(context, (Record) item.getFile().entry, new SongCallback() {
								public void onRecordPublished(final Record object) {
								}
							});
							return true;
						}
					});
					holderRecord2.lnHeader.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.onUserClick2(((Record) item.getFile().entry).recorder);
							}
						}
					});
					holderRecord2.thumbnail.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (InterstitialAdManager.getInstance().show()) {
								return;
							}
							PlayerActivity.startWithRecord((Activity) context, (Record) item.getFile().entry, items);
							((Activity) context).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
						}
					});
					convertView.findViewById(R.id.commentButton).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, CommentActivity.class);
							CommentTracker.getInstance().setPerformance((Record) item.getFile().entry);
							context.startActivity(intent);

							((Activity) context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						}
					});
				}
				break;
			case 11:// event
			 if (convertView != null && convertView.getId() != (R.id.item_following_event)) {
					convertView = null;
				}
				EventFeedHolder holderEvent1;
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_following_event, null);
					holderEvent1 = new EventFeedHolder(convertView);
					convertView.setTag(holderEvent1);
				} else {
					holderEvent1 = (EventFeedHolder) convertView.getTag();
				}
				// The item listener, the image click and the type 43 action button all use the
				// same rule. An event with type7 other than 1 or 3 is added as an
				// EventDetailFragment tab and shown at index count - 1, the tab just added; with 3
				// tabs after the add, tab 2 is selected. type7 1 or 3 opens EventRoomActivity
				// instead.
				holderEvent1.bindEvent(item, callback, new UserNameSpans.UserItemListener() {

					@Override
					public void onItemClick(Activity2 userOrGroup) {
						// The casts to MainActivity and Campaign sit inside the try, so for
						// another host activity or a non-Campaign payload the Throwable is only
						// printed and the tap has no effect.
						try {
							MainActivity activity = (MainActivity) context;
							FragmentTabsAdapter fragmentAdapter = activity
									.getPagerAdapter();
							FragmentSwitcher fragContainer = activity
									.getFragmentSwitcher();
							Event event = ((Campaign) item.getFile().entry).event;
							if (event != null) {
								// show fragment
								if ((event.type7 != 3)
										&& (event.type7 != 1)) {
									fragmentAdapter
											.addFragment(EventDetailFragment.newInstance(
													event, false,
													MainActivity.getInstance()));
									fragContainer
											.setCurrentItem(fragmentAdapter
													.getCount() - 1);
								} else {
									EventRoomActivity.Companion.openEvent(
											activity, event, false);
								}
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
				holderEvent1.eventImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							MainActivity activity = (MainActivity) context;
							FragmentTabsAdapter fragmentAdapter = activity
									.getPagerAdapter();
							FragmentSwitcher fragContainer = activity
									.getFragmentSwitcher();
							Event event = ((Campaign) item.getFile().entry).event;
							if (event != null) {
								// show fragment
								if ((event.type7 != 3)
										&& (event.type7 != 1)) {
									fragmentAdapter
											.addFragment(EventDetailFragment.newInstance(
													event, false,
													MainActivity.getInstance()));
									fragContainer
											.setCurrentItem(fragmentAdapter
													.getCount() - 1);
								} else {
									EventRoomActivity.Companion.openEvent(
											activity, event, false);
								}
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
				break;
			case 40:
			case 41:
			case 42:
			case 43: {
				ActionViewHolder holderAction;
				// Unlike the record and follow rows, these rows reuse convertView without an id
				// check. ListView gives them only views of the same view type.
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_room_action, null);
					holderAction = new ActionViewHolder(convertView,(Activity) context);
					convertView.setTag(holderAction);
				} else {
					holderAction = (ActionViewHolder) convertView.getTag();
				}
				holderAction.bindAction(item, callback,
						new RoomAdapter.Listener() {
							@Override
							public void onRoomClick(@Nullable Room room) {
								if (actionHandler != null) {
									actionHandler.onResult(null, 0, room);
								}
							}
							
							@Override
							public void onRoomEnter(@Nullable Room room) {
								RoomEntryManager.getInstance().joinRoom(room, (Activity) context, null);
							}

							@Override
							public void onRoomShare(@NotNull Room room) {
								ShareMenuHelper.showPlaylistMenu((Activity) context, room);
							}

							// Taps on the signed-in user's own account are ignored; only other
							// users' profiles are opened.
							@Override
							public void onAccountClick(@NotNull UserProfile u) {
								if (u.getId() != AppConfig.getCurrentProfile().user.getId()) {
									ActivityFragmentCarrier.showUser((Activity) context, u);
								}
							}
						}, false);
				// The check is on the file's own type, not the remapped view type, so only file
				// type 43 rows get the event-opening action button.
				if (item.getFile().type == 43) {
					holderAction.actionButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								MainActivity activity = (MainActivity) context;
								FragmentTabsAdapter fragmentAdapter = activity
										.getPagerAdapter();
								FragmentSwitcher fragContainer = activity
										.getFragmentSwitcher();
								Event event = ((Campaign) item.getFile().entry).event;
								if (event != null) {
									// show fragment
									if ((event.type7 != 3)
											&& (event.type7 != 1)) {
										fragmentAdapter
												.addFragment(EventDetailFragment.newInstance(
														event, false,
														MainActivity.getInstance()));
										fragContainer
												.setCurrentItem(fragmentAdapter
														.getCount() - 1);
									} else {
										EventRoomActivity.Companion.openEvent(
												activity, event,false);
									}
								}
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
				}
			}
				break;
			case 27:
				Banner2 banner = (Banner2) item.tag;
				// The banner binder receives convertView and returns the row to use. Its payload
				// is the Banner2 that addItems stored in the tag.
				convertView = BannerItemHandler.bindCell(MainActivity.getInstance(), banner, convertView);
				break;

			default:
				// Any type with no case gets an empty View, built fresh on every call.
				convertView = new View(context);
				break;

			case 25:
				ViewContext viewContext2;
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_golden_member_ads_feed, null);
					// The holder is built with the parent's context, not the adapter's context
					// field.
					viewContext2 = new ViewContext(parent.getContext(), convertView);
					convertView.setTag(viewContext2);
				} else {
					viewContext2 = (ViewContext) convertView.getTag();
				}
				// The row is rebound on every call, so even recycled rows open member registration
				// on click.
				viewContext2.rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityDangkyHoivien.openRegistration(context);
					}
				});
				break;
			case 20:
				SongItemHolder2 holder2;
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_semi_recorded, null);
					holder2 = new SongItemHolder2(convertView);
					convertView.setTag(holder2);
				} else {
					holder2 = (SongItemHolder2) convertView.getTag();
				}
				// The holder binds the resolved record, but the menu handlers below cast the raw
				// file entry to Record.
				Record semiPerf = item.resolveDetail();
				holder2.bind(semiPerf, callback);

				holder2.moreView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ShareMenuHelper.showSongMenu(context, (Record) item.getFile().entry, new SongCallback() {
							public void onRecordPublished(final Record object) {
							}
						});

					}
				});
				holder2.itemView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						ShareMenuHelper.showSongMenu(context, (Record) item.getFile().entry, new SongCallback() {
							public void onRecordPublished(final Record object) {
							}
						});
						return true;
					}
				});

				holder2.itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if(InterstitialAdManager.getInstance().show()) {
								return;
							}
							// Opening the song list goes through the same interstitial gate as the
							// player. Any failure while building or showing the fragment is
							// printed and ignored.
							SongListFragment fragment = SongListFragment.newSongInstance(item.resolveDetail());
							ActivityFragmentCarrier.showFragment((Activity) context, fragment);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
				holder2.inviteView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A recording owned by the signed-in user opens the invite-friends screen.
						// Anyone else's recording starts a new recording of the same song after
						// the interstitial check.
						if (item.resolveDetail().recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
							ActivityInviteFriend.start((Activity) context, item.resolveDetail());
						} else {
							if (InterstitialAdManager.getInstance().show()) {
								return;
							}
							// The no-argument Handler is tied to the looper of the thread that
							// runs this click, so the runnable runs on that thread 200 ms later.
							Handler handler = new Handler();
    						handler.postDelayed(new Runnable() {
    							public void run() {
    								// The clone gets the source's song and name set explicitly,
    								// and its type6 is set to 2, before it is handed to
    								// CheckMicroActivity.
    								Record recreatePer = item.resolveDetail().clone();
			    					recreatePer.song = item.resolveDetail().song;
			    					recreatePer.name = item.resolveDetail().name;
			    					recreatePer.type6 = 2;
			    					CheckMicroActivity.launchPrepare(recreatePer, (Activity)context);
    							}
    						}, 200);
						}
					}
				});
				break;
		}
		// Every case sets or keeps a non-null convertView before reaching here, so a row is always
		// returned.
		return convertView;
	}
}
