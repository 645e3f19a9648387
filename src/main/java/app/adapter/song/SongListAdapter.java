/*
 * Feeds a list view with mixed rows kept as ListItem entries in one Vector, and picks each row's
 * layout and click handling from the item's type, 0 to 6. Taps on song and record rows open
 * sing-type or song-list fragments, but only when the interstitial ad manager does not show an ad
 * first. The more controls pass the model to the SongActionListener, or, for checked items, open a
 * menu whose delete action leads through a confirmation dialog to a playlist removal. Callers fill
 * the list with addItems, which may splice in banner rows, and empty it with clear. setMode(1)
 * makes refresh prune empty ads first.
 */
package app.adapter.song;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.findfriend.ActivityInviteFriend;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.ads.FeedAdManager;
import app.ads.InterstitialAdManager;
import app.avatar2.PerformanceCardHolder;
import app.banner2.BannerItemHandler;
import app.dialog2.ShareMenuHelper;
import app.feed2.ViewContext;
import app.model2.Banner2;
import app.model2.BannerManager;
import app.model2.BaseModel;
import app.model2.Record;
import app.model2.Playlist;
import app.model2.Song;
import v9.AppConfig;
import app.selrovex.ListItem;
import app.selrovex.SongItemHolder;
import app.selrovex.SongItemHolder2;
import app.selrovex.SongListFragment;
import app.util.ToastHelper;
import app.util.UserNameSpans;
import app.util2.AppHelper;
import ui.singtype.SingTypeFragment;

import java.util.ArrayList;
import java.util.Vector;

public class SongListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Backing list for every row. getView positions index straight into it, while the delete paths
     * find their row again by indexOf, because removals and banner insertions shift positions.
     */
    private Vector<ListItem> items = new Vector<ListItem>();
    private QueryListener queryListener;
    private SongActionListener actionListener;
    /**
     * Passed only to SongItemHolder2.bind for record rows (type 4).
     */
    private UserNameSpans.UserSelectListener sortListener;

    /**
     * Only the value 1 changes behaviour: refresh then asks FeedAdManager to strip empty ads from
     * items before redrawing.
     */
    private int mode = 0;
    /**
     * When true, addItems may insert banner rows. It is public, so callers can switch it off
     * before adding.
     */
    public boolean showAds = true;

    /**
     * Receives the label of a show-more row (type 2) when that row is tapped.
     */
    public interface QueryListener {
        public void onQuery(String query);
    }

    /**
     * Receives the song or record behind a row's more control, or behind a long press on a record
     * row, when the item is not checked.
     */
    public interface SongActionListener {
        public void onSongAction(BaseModel song);
    }

    public SongListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.elementAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes straight from the ListItem and must be one of 0 to 6 to agree with
        // getViewTypeCount, because ListView keeps one recycled-view pool per type.
        return ((ListItem) getItem(position)).getType();
    }

    @Override
    public int getViewTypeCount() {
        // Seven types, one for each case in getView.
        return 7;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // ListView only offers a convertView recycled from the same type, so the holder read back
        // with getTag matches the holder class of each case.
        switch (getItemViewType(position)) {
            // Title row with an optional icon. The icon is hidden when the item has no drawable,
            // so a recycled row does not keep an old image.
            case 0: {

                final ListItem simpleText = (ListItem) getItem(position);
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity)
                            .inflate(R.layout.item_textview_with_devider_10dp, null);
                }

                TextView tvTitle = convertView.findViewById(R.id.tvTitle);
                ImageView imgIcon = convertView.findViewById(R.id.imgIcon);

                tvTitle.setText(simpleText.getTitle());

                Drawable dw = simpleText.getIcon();
                if (dw != null) {
                    imgIcon.setVisibility(View.VISIBLE);
                    imgIcon.setImageDrawable(dw);
                } else {
                    imgIcon.setVisibility(View.GONE);
                }

                break;
            }
            // Song card. Listeners are set again on every bind because the recycled view may now
            // show another position.
            case 1: {
                PerformanceCardHolder holder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity)
                            .inflate(R.layout.item_activity_recorded, null);
                    holder = new PerformanceCardHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (PerformanceCardHolder) convertView.getTag();
                }
                final ListItem item = (ListItem) getItem(position);
                final Song song = item.getSong();

                holder.bind(item);

                convertView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // If an interstitial ad is shown, the tap is consumed and no navigation
                        // happens.
                        if (InterstitialAdManager.getInstance().show()) return;

                        Record perf = new Record();
                        perf.name = song.name;
                        perf.song = song;

                        Bundle args = new Bundle();
                        // A checked item opens the sing-type screen with fragment_type 1. Other
                        // items pass an empty bundle.
                        if (item.checked) {
                            args.putInt("fragment_type", 1);
                        }
                        SingTypeFragment fragment = SingTypeFragment.newInstance(song, args);
                        ActivityFragmentCarrier.showFragment(activity, fragment);
                    }
                });

                holder.moreButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no actionListener the control does nothing. Checked songs go to the
                        // delete menu, and unchecked songs go to the listener.
                        if (actionListener != null) {
                            if (item.checked) {
                                requestDelete(position, item.getSong());
                            } else
                                actionListener.onSongAction(song);
                        }
                    }
                });

                break;
            }
            // Show-more row. Its item's label is handed to queryListener as the query text.
            case 2: {
                final ListItem showmore = (ListItem) getItem(position);
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.showmore, null);
                }
                convertView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (queryListener != null) {
                            queryListener.onQuery(showmore.getLabel());
                        }

                    }
                });
                break;
            }

            // Membership promotion row. A tap anywhere on it opens registration. The holder is
            // used here only for its rootView.
            case 3: {
                ViewContext holder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.item_golden_member_ads_song, null);
                    holder = new ViewContext(parent.getContext(), convertView);
                    convertView.setTag(holder);
                } else {
                    holder = ((ViewContext) convertView.getTag());
                }

                holder.rootView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityDangkyHoivien.openRegistration(activity);
                    }
                });

                break;
            }
            // Record row whose more, long-press, click and invite handlers all act on the item
            // captured at bind time.
            case 4: {
                final ListItem item = (ListItem) getItem(position);
                SongItemHolder2 songHolder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_semi_recorded, null);
                    songHolder = new SongItemHolder2(convertView);
                    convertView.setTag(songHolder);
                } else {
                    songHolder = (SongItemHolder2) convertView.getTag();
                }

                songHolder.bind(item.getRecord(), sortListener);

                songHolder.moreView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppHelper.logError("click more");
                        if (actionListener != null) {
                            if (item.checked) {
                                requestDelete(position, item.getRecord());
                            } else {
                                actionListener.onSongAction(item.getRecord());
                            }
                        }
                    }
                });

                // Does the same as the more control and returns true, which consumes the long
                // press.
                songHolder.itemView.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (actionListener != null) {
                            if (item.checked) {
                                requestDelete(position, item.getRecord());
                            } else {
                                actionListener.onSongAction(item.getRecord());
                            }
                        }

                        return true;
                    }
                });

                songHolder.itemView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Any throwable from the ad check or from opening the song list is printed
                        // and swallowed, so the tap never crashes the list.
                        try {
                            if (InterstitialAdManager.getInstance().show()) return;

                            SongListFragment fr = SongListFragment.newSongInstance(item.getRecord());
                            ActivityFragmentCarrier.showFragment(activity, fr);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                    }
                });

                songHolder.inviteView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The invite screen opens only when the recorder's id equals the current
                        // profile's user id. Everyone else goes through the duet checks below.
                        if (item.getRecord().recorder.getId() == AppConfig.getCurrentProfile().user.getId()) {
                            ActivityInviteFriend.start(activity, item.getRecord());
                        } else {
                            if (InterstitialAdManager.getInstance().show()) return;
                            // Either of the two conditions shows the same toast and stops. Duet
                            // preparation starts only when neither holds.
                            if (item.getRecord().masterRecord != null
                                    && item.getRecord().masterRecord.isPublic())
                            {
                                ToastHelper.showSuccessToast(activity,
                                        activity.getString(R.string.mess_duet_private));
                            } else if (item.getRecord().security == Record.publicSecurityLevel) {
                                ToastHelper.showSuccessToast(activity,
                                        activity.getString(R.string.mess_duet_private));
                            } else {
                                // Launches after 200 ms, on a Handler tied to the thread running
                                // onClick, which is the UI thread.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // type6 is set to 2 on the object returned by clone(), not
                                        // on the listed record. Name and song are assigned onto
                                        // that object explicitly.
                                        Record copy = item.getRecord().clone();
                                        copy.name = item.getRecord().name;
                                        copy.song = item.getRecord().song;

                                        copy.type6 = 2;
                                        CheckMicroActivity.launchPrepare(copy, activity);
                                    }
                                }, 200L);

                            }

                        }

                    }
                });

                break;
            }

            // Suggested-song row. A tap behaves like the song card in case 1, but this row has no
            // more control.
            case 5: {
                final ListItem item = (ListItem) getItem(position);
                SongItemHolder songHolder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity)
                            .inflate(R.layout.item_mp3_song_suggest, null);
                    songHolder = new SongItemHolder(convertView);
                    convertView.setTag(songHolder);
                } else {
                    songHolder = (SongItemHolder) convertView.getTag();
                }

                songHolder.bind(item);

                songHolder.itemView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (InterstitialAdManager.getInstance().show()) return;

                        Record perf = new Record();
                        perf.name = item.getSong().name;
                        perf.song = item.getSong();

                        Bundle args = new Bundle();
                        if (item.checked) {
                            args.putInt("fragment_type", 1);
                        }
                        SingTypeFragment fragment = SingTypeFragment.newInstance(item.getSong(), args);
                        ActivityFragmentCarrier.showFragment(activity, fragment);
                    }
                });

                if (item.checked) {
                    // consume long clicks so no other handler reacts
                    convertView.setOnLongClickListener(new OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            return true;
                        }
                    });
                } else {
                    // Clearing is needed because convertView may still carry the consuming
                    // listener from a checked row bound earlier.
                    convertView.setOnLongClickListener(null);
                }
                break;
            }

            case 6: {
                // Banner rows carry their Banner2 in tag. BannerItemHandler builds or reuses the
                // cell using MainActivity's instance rather than this adapter's activity.
                Banner2 banner = (Banner2) ((ListItem) getItem(position)).tag;
                convertView = BannerItemHandler.bindCell(MainActivity.getInstance(),banner, convertView);
                break;
            }

            // Unknown types return null, so every ListItem type must be one of the cases above.
            default:
                return null;
        }

        return convertView;
    }

    /**
     * Redraws the list. In mode 1, empty ad rows are removed from items first, so they vanish in
     * the same pass.
     */
    public void refresh() {

        if (mode == 1) {
            FeedAdManager.getInstance().removeEmptyAds(activity, items);
        }
        notifyDataSetChanged();
    }

    /**
     * Called only from removeSong, after the row's current index has been looked up.
     */
    private void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Shows the song menu with its delete flag set, and only action type 11 leads on to the
     * dialog. The row is captured before the menu opens and its index is looked up again
     * afterwards. If the row has been removed meanwhile, nothing happens.
     */
    private void requestDelete(final int position, final BaseModel song) {
        final ListItem target = items.elementAt(position);
        ShareMenuHelper.showSongOrSelrovexMenu(activity, song, true, new ShareMenuHelper.ItemActionListener() {
            @Override
            public void onItemAction(int type, Object theTag) {
                if (type == 11) {
                    int current = items.indexOf(target);
                    if (current >= 0) {
                        showDeleteDialog(current, song);
                    }
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so the user must pick Yes or No.
     * position must be valid in items when called, or elementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    public void showDeleteDialog(final int position, final BaseModel song) {
        final ListItem target = items.elementAt(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.delete_song));
        builder.setMessage(activity.getString(R.string.do_you_want_to_delete));
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The row captured when the dialog opened is passed on, not the position, so the
                // row is found again at removal time.
                removeSong(target, song);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes without the menu or the dialog. It has the same precondition on position as
     * showDeleteDialog.
     */
    public void deleteSong(int position, BaseModel song) {
        removeSong(items.elementAt(position), song);
    }

    /**
     * The row is removed only once the playlist call reports no error code (its success flag is
     * always false). On failure the row stays and the returned message is shown.
     */
    private void removeSong(final ListItem target, BaseModel song) {
        // Whatever thread onResult runs on, both the list change and the toast are posted to the
        // UI thread through runOnUiThread.
        AppConfig.getCurrentProfile().levelSettings.removeSong(activity, song,
                new Playlist.ResultCallback() {
                    @Override
                    public void onResult(boolean success, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (msg == null) {
                                    // The row is found again with indexOf on the captured item, so
                                    // the right row is removed even if others were removed or
                                    // inserted since.
                                    int current = items.indexOf(target);
                                    if (current >= 0) {
                                        removeItem(current);
                                    }
                                } else {
                                    ToastHelper.showSuccessToast(activity, msg);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Linear scan for any type-6 row. It keeps banners from being inserted twice, and after clear
     * they can be inserted again.
     */
    private boolean hasBannerRows() {
        for (ListItem row : this.items) {
            if (row.getType() == 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the batch, then maybe inserts banners, then calls refresh. In mode 1, empty ads are
     * therefore pruned after the banners are placed.
     */
    public void addItems(Vector<ListItem> items) {
        this.items.addAll(items);

        if (this.showAds && !hasBannerRows()) {
            // Banners are inserted once, while the list holds none, and their indexes count over
            // the whole list, not just the new batch.
            final ArrayList<Banner2> banners = BannerManager.getInstance().getBannersByType(Banner2.openTypeThree);
            // A null or empty banner list inserts nothing and hasBannerRows stays false, so the
            // next addItems tries again.
            if (banners != null && banners.size() > 0) {
                for (Banner2 banner : banners) {
                    ListItem item = new ListItem(6);
                    item.tag = banner;
                    // Example: with 12 rows and banners at cell indexes 3 and 20, the first goes
                    // in at 3, shifting old rows 3 to 11 down and giving 13 rows. The second is
                    // appended at the end, since 20 is not below 13. Each insertion shifts later
                    // rows, so later indexes count earlier banners.
                    if (banner.getCellIndex() < this.items.size()) {
                        this.items.insertElementAt(item, banner.getCellIndex());
                    } else
                        this.items.add(item);
                }

            }

        }

        refresh();
    }

    public void setQueryListener(QueryListener queryListener) {
        this.queryListener = queryListener;
    }

    public void setActionListener(SongActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Takes effect on the next refresh or addItems call and does not redraw by itself.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSortListener(UserNameSpans.UserSelectListener sortListener) {
        this.sortListener = sortListener;
    }
}
