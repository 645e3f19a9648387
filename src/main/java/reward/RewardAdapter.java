/*
 * RecyclerView adapter showing RewardItem entries with at most one selected. The view type is each
 * item's own position field: 0 inflates the card layout and any other value the gift layout, both
 * bound by the same holder. Tapping an entry toggles its selection, keeping selectedItem and
 * selectedPosition in step, and posts a RewardEntry carrying the selected item, or null, on
 * EventBus. setItems swaps the list and looks up the selected item in it again.
 */
package reward;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.model.object.RewardItem;

import v9.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RewardAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private LinearLayout selectedLayout = null;
    /**
     * -1 means no item of the current list is selected. It is reset to -1 whenever the selection is cleared.
     */
    private int selectedPosition = -1;

    private Context context;
    /**
     * The selected item or null; its selected flag is what bindItem reads to style the row.
     */
    private RewardItem selectedItem;
    private List<RewardItem> items;

    public RewardAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int _i) {
        // Uses the item's own position field, not the adapter index, as the view type.
        return items.get(_i).position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _viewHolder, int position) {
        RewardViewHolder holder  = (RewardViewHolder) _viewHolder;
        holder.bindItem(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup _parent, int _viewType) {
        LayoutInflater inflater = LayoutInflater.from(_parent.getContext());
        View view;
        if (_viewType == 0){
            view  = inflater.inflate(R.layout.reward_card_item, _parent, false);
        }else {
            view  = inflater.inflate(R.layout.reward_gift_item, _parent, false);
        }
        return  new RewardViewHolder(view);
    }

    private class RewardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView iconView;
        private TextView titleView;
        private TextView diamondView;
        private LinearLayout containerLayout;

        public RewardViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.img_reward_icon);
            titleView = itemView.findViewById(R.id.tv_reward_title);
            diamondView = itemView.findViewById(R.id.tv_diamond_number);
            containerLayout = itemView.findViewById(R.id.container_layout);
            containerLayout.setOnClickListener(this);
        }

        /**
         * Selected rows get white text, others the label colour; the item also gets its container
         * and text views through bindViews.
         */
        public void bindItem(int position){
            RewardItem item = items.get(position);
            item.info.showImage(iconView);
            titleView.setText(item.description);
            diamondView.setText(AppConfig.formatDouble(item.amount));

            containerLayout.setSelected(item.selected);
            item.bindViews(containerLayout, titleView, diamondView);
            if (item.selected){
                titleView.setTextColor(context.getResources().getColor(R.color.white));
                diamondView.setTextColor(context.getResources().getColor(R.color.white));
            }else {
                titleView.setTextColor(context.getResources().getColor(R.color.kTableViewLabelColor));
                diamondView.setTextColor(context.getResources().getColor(R.color.kTableViewLabelColor));
            }

        }

        @Override
        public void onClick(View v) {
            if (v.getId()== R.id.container_layout){
                int position = getLayoutPosition();
                RewardItem item = items.get(position);
                // Tapping the selected item again clears the selection
                if(selectedPosition != position){
                    item.setSelected(true, context);
                    if (selectedItem != null){
                        selectedItem.setSelected(false, context);
                    }
                    selectedItem  = item;
                    selectedPosition = position;
                }else{
                    item.setSelected(false, context);
                    selectedItem = null;
                    selectedPosition = -1;
                }
                // Posted after every tap, with null when the tap cleared the selection.
                EventBus.getDefault().post(new RewardEntry(selectedItem, ""));
            }
        }
    }

    /**
     * Does nothing, and posts no event, when nothing is selected.
     */
    public void clearSelection(){
        if(selectedItem != null){
            RewardItem item = selectedItem;
            item.setSelected(false, context);
            selectedItem = null;
            selectedPosition = -1;
            EventBus.getDefault().post(new RewardEntry(selectedItem, ""));
        }
    }

    /**
     * Keeps the given list itself and posts no change notification; indexOf yields -1 when the
     * selected item is absent or null.
     */
    public void setItems(List<RewardItem> _items){
        items= _items;
        selectedPosition = _items.indexOf(selectedItem);
    }
}
