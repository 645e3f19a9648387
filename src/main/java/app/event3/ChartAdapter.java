/*
 * Feeds a ranked chart of records to a ListView. Position 0 is a title row and each later position
 * holds one record, so a record's rank equals its list position. addRecords appends records and
 * clearRecords empties the list, and both notify the list. getView inflates or reuses a row and
 * has ChartViewHolder fill in the song, user, counter, icon and avatar. It then colors and sizes
 * the rank number and attaches a click that opens PlayerActivity on a copy of the record. The
 * three show flags, set through the setters, decide in bind whether the counter shows points or
 * likes and which icon the checkbox uses.
 */
package app.event3;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.recorder.PlayerActivity;

import app.json.SafeJsonObject;
import app.model2.Record;
import v9.AppConfig;
import app.system.AppUtils;

import java.util.Vector;

public class ChartAdapter extends BaseAdapter {
    private Vector<Record> records = new Vector<>();
    private boolean showGifts= false;
    private boolean showCoins = false;
    private boolean showLikes = false;
    private Activity activity;
    private ChartViewHolder holder;

    public ChartAdapter(Activity activity) {
        this.activity = activity;
    }

    public void clearRecords() {
        records.clear();
        notifyDataSetChanged();
    }

    public Vector<Record> getRecords() {
        return records;
    }

    public void addRecords(Vector<Record> records) {
        this.records.addAll(records);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row holds the title at position 0. With 5 records the list has 6 rows, and
        // rows 1 to 5 map to records 0 to 4.
        return this.records.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The title row has no record, so it returns null. Other positions shift down by one, so
        // position 3 reads records.get(2).
        if (position == 0) return null;
        return this.records.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The title row is always inflated fresh and never uses the recycled view.
        if (position == 0) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_event_title, null);
            // The integer tag marks the title view so that the check below does not reuse it as a
            // chart row.
            view.setTag(123);
            return view;
        }
        // A recycled view whose tag is not a ChartViewHolder, such as the title view, is dropped.
        // A chart row is then inflated instead of casting the wrong tag.
        if (view != null && view.getTag() instanceof ChartViewHolder == false) view = null;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.items_events_chart, null);
            holder = new ChartViewHolder(view, activity);
            view.setTag(holder);
        } else if (view.getTag() != null) {
            holder = (ChartViewHolder) view.getTag();
        }
        Record record = (Record) getItem(position);
        holder.bind(record);

        // Ranks 1, 2 and 3 each get their own color and every later rank uses menu_color. The
        // default case has to set the color again because a recycled row keeps its previous color.
        switch (position) {
            case 1:
                holder.tvNumber.setTextColor(activity.getResources().getColor(R.color.color_actionbar_color6));
                break;
            case 2:
                holder.tvNumber.setTextColor(activity.getResources().getColor(R.color.color_actionbar_color4));
                break;
            case 3:
                holder.tvNumber.setTextColor(activity.getResources().getColor(R.color.color_actionbar_color3));
                break;
            default:
                holder.tvNumber.setTextColor(activity.getResources().getColor(R.color.menu_color));
        }
        holder.tvNumber.setText("" + position);
        // Ranks of three digits or more get 12sp so they fit. The else branch restores 16sp on
        // recycled rows.
        if (position >= 100) {
            holder.tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            holder.tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The record makes a round trip through its JSON text, so PlayerActivity receives
                // a separate Record parsed from that text rather than the adapter's own object.
                SafeJsonObject jsonObject = SafeJsonObject.fromJsonString(record.toJsonText());
                final Record recordCopy = new Record();
                recordCopy.parseFrom(jsonObject);
                PlayerActivity.startWithRecord(activity, recordCopy, null);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });

        return view;
    }

    public class ChartViewHolder {
        LinearLayout layoutItem;
        HelveticaNeueLightTextView tvNumber;
        HelveticaNeueLightTextView tvSongName;
        HelveticaNeueLightTextView tvUserName;
        HelveticaNeueLightTextView tvLikeCount;
        AvatarImage imgAvatar;
        Drawable likeButtonDrawable;
        Drawable defaultAvatar;
        CheckBox ckLike;
        LinearLayout lnFbCount;
        TextView tvFbLikeCount;

        public ChartViewHolder(View view, Context context) {
            // Both attributes are read from the context's theme. The indexes 0 and 1 below follow
            // the order of this array.
            TypedArray attrsResId = context.obtainStyledAttributes(
                    new int[]{
                            R.attr.ava_default,
                            R.attr.like_button});
            defaultAvatar = attrsResId.getDrawable(0);
            likeButtonDrawable = attrsResId.getDrawable(1);
            // The TypedArray is recycled once both drawables are read and must not be used after
            // this.
            attrsResId.recycle();
            this.layoutItem = view.findViewById(R.id.lnItemRecord);
            this.tvNumber = view.findViewById(R.id.tv_number);
            this.tvSongName = view.findViewById(R.id.tv_song_name);
            this.tvUserName = view.findViewById(R.id.tv_user_name);
            this.tvLikeCount = view.findViewById(R.id.tv_count_like);
            this.imgAvatar = view.findViewById(R.id.img_avatar);
            this.ckLike = view.findViewById(R.id.ckFlike);
            this.lnFbCount = view.findViewById(R.id.ln_fb_count);
            this.tvFbLikeCount = view.findViewById(R.id.tv_count_fb_like);
        }

        public void bind(Record item) {
            this.tvSongName.setText(item.name);
            String userName = item.recorder.username;
            // With a featured user, the line reads the recorder's name, the localized word for
            // and, then the featured user's name.
            if (item.featUser != null && item.featUser.username != null) {
                userName = userName + " " + activity.getString(R.string.and) + " " + item.featUser.username;
            }
            this.tvUserName.setText(userName);
            // In gift mode the counter is a sum of points. With exPoint 30 and pointVoted 12, both
            // flags give 42, only showCoins gives 12, and neither gives 0.
            if (showGifts) {
                long point = 0;
                if (showLikes) point += item.exPoint;
                if (showCoins) point += item.pointVoted;
                this.tvLikeCount.setText(AppUtils.formatSize(point));
            } else {
                this.tvLikeCount.setText(AppConfig.formatCompactNumber(item.likeCount));
            }
            // Vote-enabled records take the award icon even in gift mode. Only the plain like icon
            // sets the checked state from the current profile's follow list.
            if (item.isVoteEnabled) {
                this.ckLike.setButtonDrawable(R.drawable.icon_award3x);
            } else if (showGifts) {
                this.ckLike.setButtonDrawable(R.drawable.gift3x);
            } else {
                this.ckLike.setButtonDrawable(likeButtonDrawable);
                this.ckLike.setChecked(AppConfig.getCurrentProfile().isInFollowList(item));
            }
            // The Facebook count row is hidden with GONE rather than INVISIBLE, so it takes no
            // space when disabled.
            if (item.fbLikesEnabled) {
                this.tvFbLikeCount.setText(AppConfig.formatCompactNumber(item.fbLikes));
                this.lnFbCount.setVisibility(View.VISIBLE);
            } else {
                this.lnFbCount.setVisibility(View.GONE);
            }

            // The recorder's account is bound to the avatar view before the view is asked to load
            // the image.
            imgAvatar.bindAccount(item.recorder, false);
            imgAvatar.loadAvatar();
        }
    }

    public void setShowLikes(boolean show) {
        this.showLikes = show;
    }

    /**
     * Like the other two setters, this only stores the flag. bind reads it, so only rows bound
     * after the change show the new mode unless the caller refreshes the list.
     */
    public void setShowGifts(boolean show) {
        this.showGifts = show;
    }

    public void setShowCoins(boolean show) {
        this.showCoins = show;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
