/*
 * Shows one achievement row in a RecyclerView list: bind picks one of three labels and shows the
 * crown only in the created case.
 */
package fame;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import app.model2.Achievement;

public class FameAchievementViewHolder extends RecyclerView.ViewHolder {

    public FameAchievementViewHolder(View rootView) {
        super(rootView);
    }

    public void bind(Achievement object) {

        // Created is checked before achieved, so an item that is both gets the request label and
        // the crown. Every branch sets the crown's visibility because recycled rows keep their
        // last state.
        if (object.isCreated()) {
            ((TextView) itemView.findViewById(R.id.tvAchivement)).setText(R.string.fameself_request);
            itemView.findViewById(R.id.fame_crown).setVisibility(View.VISIBLE);
        } else if (object.achieved) {
            ((TextView) itemView.findViewById(R.id.tvAchivement)).setText(R.string.fameachived);
            itemView.findViewById(R.id.fame_crown).setVisibility(View.GONE);
        } else {
            ((TextView) itemView.findViewById(R.id.tvAchivement)).setText(R.string.famenotachived);
            itemView.findViewById(R.id.fame_crown).setVisibility(View.GONE);
        }


    }
}
