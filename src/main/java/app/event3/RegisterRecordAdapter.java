/*
 * Lists the user's records. Each row shows a cover, a privacy icon, the song name, how long ago it
 * was sung, the duration, and the play, like and comment counts. addRecords appends records and
 * clear empties the list, and each notifies the list. getView inflates or reuses a row and fills
 * it through RecordViewHolder.bind. It also sets a click that passes the row's record to the
 * RecordClickListener given to setListener.
 */
package app.event3;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;

import app.image.CaptionCallback;
import app.model2.Record;
import app.util.TimeFormatter;
import app.util.UserNameSpans;

import java.util.Vector;

public class RegisterRecordAdapter extends BaseAdapter {
    private Vector<Record> records = new Vector<>();
    /**
     * Each instance uses the activity that was passed to its own constructor.
     */
    private Activity activity;
    private RecordClickListener listener;

    public RegisterRecordAdapter(Activity activity) {
        this.activity = activity;
    }

    public void clear() {
        records.clear();
        notifyDataSetChanged();
    }

    public void addRecords(Vector<Record> records) {
        this.records.addAll(records);
        notifyDataSetChanged();
    }

    public void setListener(RecordClickListener recordClickListener) {
        this.listener = recordClickListener;
    }

    public interface RecordClickListener {
        void onRecordClick(Record record);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        // elementAt throws ArrayIndexOutOfBoundsException for a position outside the loaded
        // records.
        return records.elementAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        RecordViewHolder holder;
        // Only one row layout is used, so a recycled view always carries a RecordViewHolder.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_list_song_register_events, null);
            holder = new RecordViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (RecordViewHolder) view.getTag();
        }
        Record record = (Record) getItem(position);
        holder.bind(record);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until a listener is set.
                if (listener != null) {
                    listener.onRecordClick(record);
                }
            }
        });
        return view;
    }

    public class RecordViewHolder {
        private HelveticaNeueLightTextView tvSongName;
        private HelveticaNeueLightTextView tvTime;
        private HelveticaNeueLightTextView tvNumListen;
        private HelveticaNeueLightTextView tvCountLike;
        private HelveticaNeueLightTextView tvNumComment;
        private HelveticaNeueLightTextView tvDuration;
        private ImageView imgThumbnail;
        private ImageView imgVideoPrivacy;
        private LinearLayout layoutItem;

        public RecordViewHolder(View view) {
            layoutItem = view.findViewById(R.id.lnItemRecord);
            imgThumbnail = view.findViewById(R.id.imgThumbnail);
            tvSongName = view.findViewById(R.id.tvsongName);
            tvTime = view.findViewById(R.id.tvTime);
            tvNumListen = view.findViewById(R.id.tvNumListen);
            tvCountLike = view.findViewById(R.id.tv_count_like);
            tvNumComment = view.findViewById(R.id.tvNumComment);
            tvDuration = view.findViewById(R.id.tvDuration);
            imgVideoPrivacy = view.findViewById(R.id.imgVideoPrivacy);
        }

        public void bind(Record record) {
            // The privacy icon is shown for public records. INVISIBLE keeps its space for the
            // others.
            imgVideoPrivacy.setVisibility(record.isPublic() ? View.VISIBLE : View.INVISIBLE);
            // showCover supplies a URL through the callback, and Glide loads it into the
            // thumbnail. Glide is given the application as its context, so the load is not tied to
            // the activity. The placeholder shows until the image arrives.
            record.showCover(new CaptionCallback() {

                @Override
                public void onResult(String url) {
                    Glide.with(BaseApplication.getInstance()).load(url)
                            .apply(RequestOptions.centerCropTransform().placeholder(R.drawable.song_cover_default3x)).into(imgThumbnail);
                }
            }, imgThumbnail);
            tvSongName.setText(record.name);
            // The text joins the localized you and sang strings with a relative time from
            // audioTime, and setHourIconText puts the result in tvTime.
            String timeAgoText = activity.getString(R.string.you) + " " + activity.getString(R.string.sang) + " " + TimeFormatter.timeAgo(record.audioTime, BaseApplication.getInstance());
            UserNameSpans.setHourIconText(tvTime, timeAgoText);

            tvDuration.setText(TimeFormatter.formatDuration(record.duration));
            // Counts become plain decimal text through string concatenation.
            tvNumListen.setText("" + record.playCount);
            tvCountLike.setText("" + record.likeCount);
            tvNumComment.setText("" + record.commentCount);
        }

    }


}
