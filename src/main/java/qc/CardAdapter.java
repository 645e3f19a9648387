/*
 * Backs a grid of postcard themes. setItems copies the given cards into the adapter's own list and
 * asks the grid to redraw, and getView fills each cell with the card's name and loads the card's
 * thumbnail into the cell's image through Glide.
 */
package qc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortefen.mykara.R;

import java.util.Vector;

import app.model2.Card;

/** Grid of postcard themes: the thumbnail and the name of each card. */
public class CardAdapter extends BaseAdapter {
    private final Vector<Card> items = new Vector<>();

    /**
     * The list is cleared before the cards are added, so each call replaces the former cards
     * instead of appending to them. Later changes to the caller's Vector do not show here.
     */
    public void setItems(Vector<Card> cards) {
        items.clear();
        items.addAll(cards);
        notifyDataSetChanged();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled cell skips inflation, but it still gets a new name and a new thumbnail
            // load below.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_postcard, parent, false);
        }
        Card card = items.get(position);
        ImageView thumb = convertView.findViewById(R.id.img_postcard);
        TextView name = convertView.findViewById(R.id.tv_postcard_name);
        name.setText(card.name);
        Glide.with(parent.getContext()).load(card.thumbnail).into(thumb);
        return convertView;
    }
}
