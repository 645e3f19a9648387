/*
 * Feeds a list widget exactly ten gift cells from a list of reward configs. getView inflates a
 * cell or reuses a recycled one, caching its three child views in a GiftViewHolder stored as the
 * view's tag, then binds the item at that position. Positions past the end of the list get a null
 * item, and bind hides every child, so the cell shows as an empty slot.
 */
package app.asset;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.R;

import java.util.ArrayList;

import app.model2.RewardConfig;

public class GiftAdapter extends BaseAdapter {
    private ArrayList<RewardConfig> gifts;
    private Context context;

    public GiftAdapter(Context context, ArrayList<RewardConfig> gifts) {
        this.gifts = gifts;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Fixed at ten whatever the list size, so with three gifts, positions 3 to 9 render as
        // blank cells.
        return 10;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for positions beyond the list instead of throwing, and bind treats null as
        // an empty slot.
        if (position < gifts.size()) {
            return gifts.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GiftAdapter.GiftViewHolder holder;
        // A null convertView means there is no recycled cell, so one is inflated and its holder
        // attached as the tag; otherwise the tag set here earlier is read back.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_gift, parent, false);
            holder = new GiftAdapter.GiftViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (GiftAdapter.GiftViewHolder) convertView.getTag();

        }
        holder.bind((RewardConfig) getItem(position));
        return convertView;
    }

    class GiftViewHolder {
        ImageView giftImage;
        TextView giftTitle;
        TextView giftNumber;

        public GiftViewHolder(View itemView) {
            giftImage = itemView.findViewById(R.id.img_gift);
            giftTitle = itemView.findViewById(R.id.tv_gift_title);
            giftNumber = itemView.findViewById(R.id.tv_gift_number);
        }

        public void bind(RewardConfig gift) {
            if (gift != null) {
                giftImage.setVisibility(View.VISIBLE);
                giftTitle.setVisibility(View.VISIBLE);
                giftNumber.setVisibility(View.VISIBLE);
                gift.loadThumb(giftImage);
                giftTitle.setText(gift.name);
                // Type 1 shows the localized event label instead of a count; any other type shows
                // the amount, so 5 becomes "x 5".
                if (gift.type == 1) {
                    giftNumber.setText(context.getString(R.string.event));
                } else {
                    giftNumber.setText("x " + gift.amount);
                }
            } else {
                // A recycled cell may have been showing a gift, so each child is hidden
                // explicitly.
                giftImage.setVisibility(View.GONE);
                giftTitle.setVisibility(View.GONE);
                giftNumber.setVisibility(View.GONE);
            }
        }

    }
}
