/*
 * Supplies report-reason rows to the song report screen, each with a check box that mirrors one
 * selected position. Rows are recycled through a view holder kept in the view tag. Tapping a type
 * 0 reason checks that row and tells the SongSelectListener. Tapping any other type clears the
 * selection and tells the SongCheckListener, if one is set.
 */
package app.flag;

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

public class SongFlagAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<ReportReason> songs = new ArrayList<>();
    private SongCheckListener songListener;
    private SongSelectListener songSelectListener;
    /**
     * Starts at 0, but addSongs sets it to -1 before the first row exists, so no row is checked
     * until a tap.
     */
    private int selectedPosition = 0;

    public SongFlagAdapter(Activity activity) {
        this.activity = activity;
    }

    public interface SongSelectListener {

        void onSongSelected(ReportReason reason);
    }

    public interface SongCheckListener {

        void onSongChecked(ReportReason reason);
    }

    public class SongViewHolder {
        HelveticaNeueLightTextView titleView;
        ImageView iconView;
        RelativeLayout rootLayout;
        CheckBox checkBox;

        public SongViewHolder(View view) {
            rootLayout = view.findViewById(R.id.rlItemReport);
            titleView = view.findViewById(R.id.tvItemReport);
            iconView = view.findViewById(R.id.imgItemReport);
            checkBox = view.findViewById(R.id.cbCheck);
        }

        public void bind(ReportReason reason) {
            titleView.setText(reason.reasonText);
            // Type 0 rows hide the icon while keeping its space.
            iconView.setVisibility(reason.type == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void addSongs(ArrayList<ReportReason> songs) {
        selectedPosition = -1;
        this.songs.addAll(songs);
        notifyDataSetChanged();
    }

    public void setSongListener(SongCheckListener songListener) {
        this.songListener = songListener;
    }

    public void setSongSelectListener(SongSelectListener songSelectListener) {
        this.songSelectListener = songSelectListener;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        SongViewHolder holder;
        if (convertView == null) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_flag_song, null);
            holder = new SongViewHolder(view);
            convertView = view;
            convertView.setTag(holder);
        } else {
            holder = (SongViewHolder) convertView.getTag();
        }

        final ReportReason song = (ReportReason) getItem(position);
        holder.bind(song);

        // Set both ways on every bind, because a recycled row may still hold the checked state of
        // the row it showed before.
        if (position == selectedPosition) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // The listener is attached to the whole row view and replaced on every bind, so it always
        // refers to the current position and reason.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();

                if (((ReportReason) getItem(position)).type == 0) {
                    songSelectListener.onSongSelected(song);
                } else {
                    // Cleared after notifyDataSetChanged but before the list redraws, so reasons
                    // of other types never stay checked. Tapping a type 1 row leaves every box
                    // unchecked.
                    selectedPosition = -1;
                    if (songListener != null) songListener.onSongChecked(song);
                }
            }
        });

        return convertView;
    }
}
