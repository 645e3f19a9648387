/*
 * Adapts a list of Product diamond packs for a RecyclerView. Each row shows the quantity followed
 * by the localized diamonds word, plus either the product label or its price. A tap on the cost
 * text passes the row position to the listener given at construction.
 */
package app.purchase;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import app.model2.Product;

import java.util.ArrayList;
import java.util.List;

public class DiamondPackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Product> items;
    private Context context;

    private DiamondPackAdapter.OnItemClickListener listener;

    public DiamondPackAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        // The adapter keeps its own list, and setItems copies elements into it instead of storing
        // the caller's list.
        items = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces every row and redraws the whole list; the argument must not be null, since addAll
     * throws on null.
     */
    public void setItems(List<Product> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        DiamondViewHolder diamondViewHolder = (DiamondViewHolder) holder;
        diamondViewHolder.bind(position);
        // A new click listener is set on each bind, capturing the position of that bind.
        diamondViewHolder.cost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the cost text is clickable, and the click reports the adapter position, not
                // the Product itself.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_in_app_purchase, parent, false);
        return new DiamondViewHolder(view);
    }

    class DiamondViewHolder extends RecyclerView.ViewHolder {

        TextView diamondNumber;
        TextView cost;

        public DiamondViewHolder(View view) {
            super(view);
            diamondNumber = (TextView) view.findViewById(R.id.tv_diamond_number);
            cost = (TextView) view.findViewById(R.id.tv_cost);
        }

        public void bind(int position) {
            Product model = items.get(position);
            String diamond = model.quantity + " " + context.getString(R.string.diamonds2);
            diamondNumber.setText(diamond);

            // A non-empty label wins; a null or empty label falls back to the price plus " $", so
            // a price of 0.99 shows as "0.99 $".
            if (!TextUtils.isEmpty(model.label)) {
                cost.setText(model.label);
            } else {
                cost.setText(items.get(position).price + " $");
            }
        }
    }


    interface OnItemClickListener {
        void onItemClick(int position);
    }
}
