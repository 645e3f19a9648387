/*
 * Shows keyword rows in a RecyclerView using the platform's simple one-line layout. setItems
 * replaces the held list with a copy and triggers a full redraw. Each bound row then carries a
 * click handler that reports the keyword it was bound with.
 */
package suggest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored search keywords, one row each; tapping a row hands its keyword to the listener.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.KeywordHolder> {

    public interface OnKeywordClick {
        void onKeyword(String keyword);
    }

    static class KeywordHolder extends RecyclerView.ViewHolder {
        final TextView text;

        KeywordHolder(View itemView) {
            super(itemView);
            // text1 is the TextView id inside android.R.layout.simple_list_item_1, the layout
            // inflated in onCreateViewHolder.
            text = itemView.findViewById(android.R.id.text1);
        }
    }

    /**
     * This is the adapter's own copy, so later changes to the caller's list do not reach it.
     */
    private final List<String> items = new ArrayList<>();
    private final OnKeywordClick listener;

    public HistoryAdapter(OnKeywordClick listener) {
        this.listener = listener;
    }

    public void setItems(List<String> keywords) {
        items.clear();
        // A null list leaves the adapter empty instead of throwing.
        if (keywords != null) {
            items.addAll(keywords);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public KeywordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new KeywordHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KeywordHolder holder, int position) {
        final String keyword = items.get(position);
        holder.text.setText(keyword);
        // The lambda captures the keyword at bind time. A rebound holder gets a new listener for
        // its new row.
        holder.itemView.setOnClickListener(v -> {
            // With a null listener, taps on a row do nothing.
            if (listener != null) {
                listener.onKeyword(keyword);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
