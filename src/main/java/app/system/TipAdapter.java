/*
 * Shows three fixed tip texts in a RecyclerView, one per row. The texts live in a static array
 * that onCreateViewHolder fills from string resources. Each bind follows the creation of its
 * holder, so it reads text that has already been filled in.
 */
package app.system;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

public class TipAdapter extends RecyclerView.Adapter {
    private final Context context;

    /**
     * Shared by every adapter instance; the entries stay null until the first view holder is
     * created.
     */
    static String[] tips = new String[]{null, null, null};

    public TipAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return tips.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TipViewHolder vh = (TipViewHolder) holder;
        vh.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tip_record_prepare, parent, false);
        TipViewHolder vh = new TipViewHolder(view);

        int[] tipSource = new int[]{R.string.tip_content_0, R.string.tip_content_1, R.string.tip_content_2};
        // Refilled on every holder creation from the parent view's context, so all three entries
        // are set before any bind runs.
        for (int i = 0; i < 3; i++) {
            tips[i] = parent.getContext().getString(tipSource[i]);
        }
        return vh;
    }

    public static class TipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView contentView;

        public TipViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            contentView = itemView.findViewById(R.id.content_tip);
            titleView = itemView.findViewById(R.id.title_tip);
        }

        /**
         * Only the content text is set; the title view is looked up but never set here.
         */
        public void bind(int i) {
            contentView.setText(tips[i]);

        }

        @Override
        public void onClick(View v) {
            // Clicks are only logged, together with the row position.
            Log.d(TAG, "onClick " + getAdapterPosition());

        }
    }

    private static final String TAG = "ed.e";
}
