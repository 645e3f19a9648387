/*
 * Shows the missions of one activity type in a RecyclerView and serves as the NorbeZoView its
 * presenter fills. The constructor starts NorbeZoPresenter.load(), and the rows arrive through
 * showMissions. Each row's level picks both its view type and the fields that get bound.
 * getContext answers with the Activity, and getActivityType with the type the adapter was built
 * with.
 */
package app.norbezo;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import java.util.ArrayList;
import java.util.List;

import app.item.ItemData;
import v9.AppConfig;

/**
 * The earn-beans (type 0) or earn-experience list. NorbeZoPresenter builds the rows from the
 * config plists: level 0 is the summary, level 1 a section header, level 2 a task.
 */
public class NorbeZoAdapter extends RecyclerView.Adapter<NorbeZoAdapter.Holder> implements NorbeZoView {
    private final Activity activity;
    private final int activityType;
    private final List<ItemData> missions = new ArrayList<>();

    public NorbeZoAdapter(Activity activity, int activityType) {
        this.activity = activity;
        this.activityType = activityType;
        // The presenter is built with this adapter as its view, so activity and activityType are
        // assigned first in case load() reads them through getContext or getActivityType.
        new NorbeZoPresenter(this, AppConfig.getCurrentProfile().user).load();
    }

    @Override
    public void showMissions(List<ItemData> list) {
        // The rows are copied into the adapter's own list, so later changes to the caller's list
        // do not reach it; the whole list is then redrawn.
        missions.clear();
        missions.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getActivityType() {
        return activityType;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public int getItemViewType(int position) {
        return missions.get(position).level;
    }

    @Override
    public int getItemCount() {
        return missions.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Level 0 maps to the summary layout, 1 to the header, and any other level to the task
        // layout, matching the branches of onBindViewHolder.
        int layout = viewType == 0 ? R.layout.item_earn_summary
                : viewType == 1 ? R.layout.item_earn_header : R.layout.item_earn_task;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ItemData item = missions.get(position);
        if (item.level == 0) {
            holder.title.setText(String.valueOf(item.getValue()));
            holder.detail.setText(item.category);
            holder.value.setText(item.group);
        } else if (item.level == 1) {
            holder.title.setText(item.name);
        } else {
            holder.title.setText(item.getTitle());
            holder.detail.setText(item.getDescription());
            String max = item.getMaxValue();
            // With value 5 and max "10" the text is "+5/10"; with a null or empty max it is just
            // "+5". Alpha is set on every task bind, so a recycled task row that was dimmed gets
            // full opacity back.
            holder.value.setText(max == null || max.isEmpty() ? "+" + item.getValue() : "+" + item.getValue() + "/" + max);
            // A completed task stays listed but is dimmed.
            holder.itemView.setAlpha(item.hidden ? 0.4f : 1f);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;
        final TextView value;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_earn_title);
            detail = itemView.findViewById(R.id.tv_earn_detail);
            value = itemView.findViewById(R.id.tv_earn_value);
        }
    }
}
