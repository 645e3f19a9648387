/*
 * Looks up a song row's text views once when built, then fills the name, the sang count and the
 * paid badge from a ListItem's Song each time bind is called, so one holder can serve many rows in
 * turn.
 */
package app.selrovex;

import android.view.View;
import android.widget.TextView;

import com.tortefen.mykara.R;

import app.model2.Song;
import app.system.AppUtils;

public class SongItemHolder {
    private TextView songNameText;
    private TextView numSangText;
    private TextView inviteText, vipSemiText, downloadedText;
    public View itemView;
    private boolean bound = false;
    public SongItemHolder(View v) {
        this.itemView = v;
        songNameText = v.findViewById(R.id.tvsongName);
        numSangText = v.findViewById(R.id.tvNumSang);
        inviteText = v.findViewById(R.id.tv_invite);
        vipSemiText = v.findViewById(R.id.tv_vip_semi);
        downloadedText = v.findViewById(R.id.tv_downloaded);
        bound = true;
    }

    /**
     * item.getSong() must be non-null. The count shows records when there are any, and falls
     * back to plays otherwise.
     */
    public void bind(ListItem item) {
        if (!bound)
            return;
        Song track = item.getSong();
        songNameText.setText(track.name);
        // Example: records 0 with plays 1500 shows the formatted plays value, while records 3
        // shows 3 whatever plays holds.
        if (track.records > 0)
            numSangText.setText(AppUtils.formatSize(track.records));
        else
            numSangText.setText(AppUtils.formatSize(track.plays));
        // Visibility is set in both branches so a holder bound again does not keep the badge from
        // an earlier paid song.
        if (track.isPaid()) {
            vipSemiText.setVisibility(View.VISIBLE);
        } else {
            vipSemiText.setVisibility(View.GONE);
        }

    }

}
