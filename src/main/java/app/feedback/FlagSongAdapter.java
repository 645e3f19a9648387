/*
 * Backs a list of report reasons, one row per ReportReason, each with a label, an optional icon
 * and a checkbox. Reasons are appended through addSongs, and tapping a row hands that row's reason
 * to the registered OnSongSelectedListener. A checkbox is drawn checked only for the row at
 * selectedPosition, which addSongs and every row tap set to -1.
 */
package app.feedback;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;

import java.util.ArrayList;

import app.model2.ReportReason;

public class FlagSongAdapter extends BaseAdapter {

    private ArrayList<ReportReason> songs = new ArrayList<ReportReason>();
    private Activity activity;
    private OnSongSelectedListener songListener;
    private int selectedPosition = 0;

    public FlagSongAdapter(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Appends to the current list rather than replacing it, so calling this twice shows both
     * batches. notifyDataSetChanged makes the list redraw.
     */
    public void addSongs(ArrayList<ReportReason> songs) {
        selectedPosition = -1;
        this.songs.addAll(songs);
        notifyDataSetChanged();
    }

    public void setOnSongSelectedListener(OnSongSelectedListener songListener) {
        this.songListener = songListener;

    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongViewHolder songViewHolder = null;
        // A new holder is created only for a freshly inflated row; recycled rows carry their
        // holder in the view tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_flag_song, null);
            songViewHolder = new SongViewHolder(convertView);
            convertView.setTag(songViewHolder);
        } else {
            songViewHolder = (SongViewHolder) convertView.getTag();

        }
        final ReportReason song = (ReportReason) getItem(position);
        songViewHolder.bind(song);

        // The checkbox is set explicitly in both branches because a recycled row may still show
        // the checked state of the row it displayed before.
        if (position == selectedPosition) {
            songViewHolder.checkBox.setChecked(true);
        } else {
            songViewHolder.checkBox.setChecked(false);
        }
        // A fresh listener is attached on every bind and captures this row's reason. A recycled
        // view therefore reports the reason it now shows, not an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedPosition = -1;

                // With no listener registered, a tap only clears the selection.
                if (songListener!= null) {
                songListener.onSongSelected(song);
                }
            }
        });
        
        return convertView;
    }

    public interface OnSongSelectedListener {
        void onSongSelected(ReportReason song);
    }

    public class SongViewHolder {

        RelativeLayout rootLayout;
        HelveticaNeueLightTextView titleText;
        ImageView iconView;
        CheckBox checkBox;

        public SongViewHolder(View convertView) {

            rootLayout = convertView.findViewById(R.id.rlItemReport);
            titleText = convertView.findViewById(R.id.tvItemReport);
            iconView = convertView.findViewById(R.id.imgItemReport);
            checkBox = convertView.findViewById(R.id.cbCheck);

        }

        public void bind(ReportReason song) {

            titleText.setText(song.reasonText);
            // A reason with id 0 hides its icon. INVISIBLE keeps the icon's space, so labels stay
            // aligned with rows that do show one.
            if (song.getId() == 0) {
                iconView.setVisibility(View.INVISIBLE);
            } else {
                iconView.setVisibility(View.VISIBLE);
            }
        }
    }
}
