/*
 * Feeds the list of report reasons to the reason screen and tracks which single row carries the
 * check mark. Each row is built through a view holder that is reused. Tapping a reason of type 0
 * marks it and goes to the ReasonListener. Tapping any other type clears the mark and goes to the
 * OtherReasonListener, so only type 0 reasons can stay selected.
 */
package app.flag;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;

import java.util.ArrayList;

import app.model2.ReportReason;

public class FlagRecordAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<ReportReason> items = new ArrayList<>();
    private OtherReasonListener otherListener;
    private ReasonListener reasonListener;
    /**
     * Position of the checked row, or -1 when no row is checked. getView compares each row's
     * position with it.
     */
    private int selectedPosition = -1;

    public FlagRecordAdapter(Activity activity) {
        this.activity = activity;
    }

    public interface ReasonListener {

        void onReasonSelected(ReportReason reason);
    }

    public interface OtherReasonListener {

        void onOtherSelected(ReportReason reason);
    }

    public class ReasonViewHolder {
        HelveticaNeueLightTextView titleView;
        ImageView iconView, checkView;
        RelativeLayout rootLayout;

        public ReasonViewHolder(View view) {
            rootLayout = view.findViewById(R.id.rlItemReport);
            titleView = view.findViewById(R.id.tvItemReport);
            iconView = view.findViewById(R.id.imgItemReport);
            checkView = view.findViewById(R.id.imgCheck);
        }

        public void bind(ReportReason reason) {
            titleView.setText(reason.reasonText);
            // INVISIBLE rather than GONE keeps the icon's space, so the row text lines up for both
            // types.
            if (reason.type == 0) iconView.setVisibility(View.INVISIBLE);
            else iconView.setVisibility(View.VISIBLE);
        }
    }

    public void addItems(ArrayList<ReportReason> items) {
        // The selection is cleared on every add, and the new items are appended after any already
        // held.
        selectedPosition = -1;
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setOtherListener(OtherReasonListener otherListener) {
        this.otherListener = otherListener;
    }

    public void setReasonListener(ReasonListener reasonListener) {
        this.reasonListener = reasonListener;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ReasonViewHolder holder;
        // Inflates only when the list offers no recycled row. A recycled row carries its holder in
        // the view tag, which saves repeating the view lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_flag_record, null);
            holder = new ReasonViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ReasonViewHolder) convertView.getTag();
        }

        final ReportReason reason = (ReportReason) getItem(position);
        holder.bind(reason);

        if (position == selectedPosition) holder.checkView.setVisibility(View.VISIBLE);
        else holder.checkView.setVisibility(View.GONE);

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing the position and notifying redraws every visible row, which moves the
                // check mark. Tapping row 2 and then row 4 leaves only row 4 checked.
                selectedPosition = position;
                notifyDataSetChanged();

                if (((ReportReason) getItem(position)).type == 0) {
                    holder.checkView.setVisibility(View.VISIBLE);
                    reasonListener.onReasonSelected(reason);
                } else {
                    // Reset after notifyDataSetChanged but before the list actually redraws, so no
                    // row shows a check for this kind of reason.
                    selectedPosition = -1;
                    if (otherListener != null) {
                        holder.checkView.setVisibility(View.GONE);
                        otherListener.onOtherSelected(reason);
                    }
                }
            }
        });
        return convertView;
    }
}
