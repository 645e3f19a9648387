/*
 * Backs a list view with a mixed list of models. Event rows use the item_events layout through a
 * reusable view holder, while EventEntry rows inflate item_events_position and are filled in
 * directly. getItemViewType splits items into these two layout kinds, so the list hands getView
 * recycled views of the matching layout. Both row kinds report taps to one OnEventClickListener,
 * passing the event and a flag that is false for Event rows and true for EventEntry rows. Images
 * load through Glide, and the date ranges, colors and icons depend on the current profile and the
 * clock.
 */
package app.event3;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;

import java.util.Vector;

import app.model2.BaseModel;
import app.model2.Campaign;
import app.model2.Event;
import app.model2.EventEntry;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.TimeFormatter;
import app.util2.AppHelper;

public class EventsAdapter extends BaseAdapter {

    /**
     * Backing list that getCount, getItem and getView all index into, so valid positions are 0 to
     * size-1.
     */
    private Vector<BaseModel> items;
    private Activity activity;
    private OnEventClickListener listener;
    /**
     * Holds the most recently bound Event row's holder. getView overwrites it for each Event row,
     * so it only refers to the row being built during that call.
     */
    private EventViewHolder holder;

    /**
     * Starts with an empty list. The activity is used to inflate rows, read strings, colors and
     * resources, and convert dp sizes.
     */
    public EventsAdapter(Activity activity) {
        items = new Vector<>();
        this.activity = activity;
    }

    /**
     * The listener may stay null, and both click handlers check for that before calling it.
     */
    public void setListener(OnEventClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id follows a slot in the list rather than a
        // particular model.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // return the total number of layout views you have
        return 2;
    }

    /**
     * Returns 0 for Event and 1 for anything else. Both values must stay below getViewTypeCount
     * (2) so recycled views match their layout, which means an EventEntry only receives
     * convertViews from item_events_position rows.
     */
    @Override
    public int getItemViewType(int position) {
        BaseModel item = (BaseModel) getItem(position);
        if (item instanceof Event) {
            return 0;
        } else {
            return 1;
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BaseModel item = (BaseModel) getItem(position);
        final Event event;
        if (item instanceof Event) {
            // Inflates only when no view is recycled, and stores the holder as the tag so later
            // reuse skips the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_events, null);
                holder = new EventViewHolder(convertView);
                convertView.setTag(holder);
            }

            // Reads the holder back from the tag in both cases, so the shared holder field points
            // at this row's views.
            holder = (EventViewHolder) convertView.getTag();
            event = (Event) getItem(position);
            holder.bind(event);

            // A new listener is set on every bind because the row may be recycled for a different
            // event. It captures the final local event, not the position.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEventPicked(event, false);
                    }
                }
            });
        } else if (item instanceof EventEntry) {

            final EventEntry entry = (EventEntry) item;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_events_position, null);
            }
            // Rows of this layout have no holder, so their child views are looked up by id on
            // every bind.
            ImageView avatar = convertView.findViewById(R.id.imgFAvatar);

            // The thumbnail is circle-cropped. The cache signature is the current user's id, so
            // cached images are keyed by the user as well as by the URL.
            Glide.with(BaseApplication.getInstance()).load(entry.event.thumbnail)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.circleCropTransform().signature(new ObjectKey(String.valueOf(AppConfig.getCurrentProfile().user.getId()))))
                    .into(avatar);

            String ranked = activity.getString(R.string.event_your_pos);
            String content = activity.getString(R.string.event_bhx);
            String top10 = activity.getString(R.string.event_top10);
            String msg;

            // A zero index falls back to the flags value of the profile's matching Campaign, if
            // there is one. For example, index 0 with campaign.flags 3 gives rank 3; with no
            // campaign the rank stays 0 and the top-10 message is used.
            int rank = entry.index;
            if (rank == 0) {
                Campaign campaign = AppConfig.getCurrentProfile().findEntry(entry.event);
                if (campaign != null) {
                    rank = campaign.flags;
                }
            }

            // A positive rank gives '<your_pos> 3 <bhx> "name"'; otherwise the text is '<top10>
            // "name"'.
            if (rank > 0)
                msg = String.format("%s %d %s \"%s\"", ranked, rank, content, entry.event.name);
            else
                msg = String.format("%s \"%s\"", top10, entry.event.name);

            // The background is set in both branches so a recycled row never keeps the previous
            // entry's color.
            if (entry.done) {
                convertView.setBackgroundColor(AppHelper.packRgb(243, 251, 253));
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
            ((TextView) convertView.findViewById(R.id.tv_events_name)).setText(msg);

            String start = TimeFormatter.formatShortDate(entry.event.startTime);
            String finish = TimeFormatter.formatShortDate(entry.event.endTime);
            HelveticaNeueLightTextView startTV = convertView.findViewById(R.id.tv_events_start);
            HelveticaNeueLightTextView finishTV = convertView.findViewById(R.id.tv_events_finish);
            // The two views together show '(start - finish )' using the raw endTime, whereas Event
            // rows use the later of endTime and the final round end.
            startTV.setText("(" + start + " - ");
            finishTV.setText(finish + " )");

            // Only the lnEventPosition area is clickable here, and the flag true tells the
            // listener the tap came from an entry row.
            convertView.findViewById(R.id.lnEventPosition).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEventPicked(entry.event, true);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Caches the item_events child views. It is an inner class so bind can reach the adapter's
     * activity.
     */
    public class EventViewHolder {
        LinearLayout root;
        HelveticaNeueLightTextView nameText;
        HelveticaNeueLightTextView contentText;
        HelveticaNeueLightTextView startText;
        HelveticaNeueLightTextView finishText;
        ImageView eventImage;
        ImageView hotIcon;
        ImageView statusIcon;

        public EventViewHolder(View view) {
            this.root = view.findViewById(R.id.lnItemRecord);
            this.nameText = view.findViewById(R.id.tv_events_name);
            this.contentText = view.findViewById(R.id.tv_events_content);
            this.startText = view.findViewById(R.id.tv_events_start);
            this.finishText = view.findViewById(R.id.tv_events_finish);
            this.eventImage = view.findViewById(R.id.img_events);
            this.hotIcon = view.findViewById(R.id.img_events_hot);
            this.statusIcon = view.findViewById(R.id.img_check_status);
        }

        public void bind(Event event) {
            Log.d("======", "link: " + event.banner);
            // Converts a 5dp corner radius to pixels for the banner. The mipmap icon shows while
            // the image loads and also when loading fails.
            int radius = (int) AppUtils.dpToPx(5.0F, activity);
            RequestOptions options = new RequestOptions().transform(new RoundedCorners(radius));
            options.placeholder(R.mipmap.icon_mobile_events);
            options.error(R.mipmap.icon_mobile_events);
            Glide.with(BaseApplication.getInstance()).load(event.banner).transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(eventImage);
            nameText.setText(event.name);
            contentText.setText(event.noticeAward);

            // Show start date
            startText.setText("(" + TimeFormatter.formatShortDate(event.startTime) + " - ");

            // The end time
            long endtime;

            // Use whichever end time is later
            if (event.endTime < event.getFinalRoundEnd()) {
                endtime = event.getFinalRoundEnd();
            } else {
                endtime = event.endTime;
            }
            finishText.setText(TimeFormatter.formatShortDate(endtime) + ")");

            // Compares in seconds: currentTimeMillis is divided by 1000, so endTime and
            // getFinalRoundEnd are treated as epoch seconds. For example, endtime 1000 with the
            // clock at 1500 seconds selects the gray style.
            if (endtime < Long.parseLong(Long.valueOf((System.currentTimeMillis() / 1000)).toString())) {
                // Event already ended
                startText.setTextColor(activity.getResources().getColor(R.color.gray));
                finishText.setTextColor(activity.getResources().getColor(R.color.gray));
                // Text and background colors are set in both branches so a recycled row is always
                // reset.
                root.setBackgroundColor(activity.getResources().getColor(R.color.bg_event));
            } else {
                startText.setTextColor(AppUtils.getActionBarColor(activity));
                finishText.setTextColor(AppUtils.getActionBarColor(activity));
                root.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }

            // Shows the new flag when the event is not open, the hot flag when it is open and not
            // ended, and hides the icon otherwise. INVISIBLE keeps the icon's space in the layout.
            if (event.isOpen() == false) {
                hotIcon.setImageResource(R.drawable.noti_flag_new3x);
                hotIcon.setVisibility(View.VISIBLE);
            } else if (event.isEnded() == false) {
                hotIcon.setImageResource(R.drawable.noti_flag_hot3x);
                hotIcon.setVisibility(View.VISIBLE);
            } else {
                hotIcon.setVisibility(View.INVISIBLE);
            }

            // Picks one of three icons from the current profile: joined and paid, joined but not
            // paid, or not joined.
            if (AppConfig.getCurrentProfile().containsEvent(event)) {
                if (AppConfig.getCurrentProfile().hasPaidEntry(event)) {
                    statusIcon.setImageResource(R.drawable.noti_icon_dathamgia3x);
                } else {
                    statusIcon.setImageResource(R.drawable.noti_icon_chuabanthu3x);
                }
            } else {
                statusIcon.setImageResource(R.drawable.noti_icon_chuathamgia3x);
            }
        }
    }

    /**
     * Receives the tapped event. The flag is false from Event rows and true from EventEntry rows.
     */
    public interface OnEventClickListener {
        void onEventPicked(Event event, boolean flag);
    }

}
