/*
 * Builds a flat list of achievement rows for a RecyclerView and maps each row to a view type and a
 * holder. setItems is the only place the three lists are filled. items holds every row in display
 * order, while achievedItems and notAchievedItems hold only the caller's rows so getItemViewType
 * can tell the two groups apart. The synthetic rows made in setItems carry their own type values;
 * getItemViewType returns those, onCreateViewHolder inflates a layout and holder for each type,
 * and onBindViewHolder hands the row to that holder's bind.
 */
package fame;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import java.util.ArrayList;

import app.callbacks.ValueCallback2;
import app.model2.Achievement;
import app.model2.BaseModel;
import v9.AppConfig;

public class FameAdapter extends RecyclerView.Adapter {
    /**
     * Every row in display order; adapter positions index straight into this list.
     */
    ArrayList<Achievement> items = new ArrayList<>();
    /**
     * The caller's achieved rows, kept only for membership tests in getItemViewType.
     */
    ArrayList<Achievement> achievedItems = new ArrayList<>();
    ArrayList<Achievement> notAchievedItems = new ArrayList<>();
    /**
     * Passed unchanged to the holders created for view types 2, 4 and 6.
     */
    ValueCallback2 listener;

    public FameAdapter(ValueCallback2 listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // View types: 1 title, 2 self request, 3/5 section headers, 4 achieved, 6 not achieved
    @Override
    public int getItemViewType(int position) {
        // The stored type field wins over group membership: a caller row whose type is 1, 2, 3 or
        // 5 is drawn as that synthetic row even if it is also in achievedItems.
        Achievement achievement = items.get(position);
        if (achievement.type == 1 ||
                achievement.type == 2 ||
                achievement.type == 3 ||
                achievement.type == 5
        )
            return achievement.type;

        // contains relies on Achievement's equals, so any row equal to an achieved one is also
        // treated as achieved.
        if(achievedItems.contains(achievement))
            return 4;

        if(notAchievedItems.contains(achievement))
            return 6;

        return 0;
    }

    /**
     * Rebuilds the whole list. Example: a current item, achieved [a, b] and notAchived [c] give
     * title, current, header 3, a, b, header 5, c, so getItemCount returns 7. A null or empty
     * group adds neither its header nor its rows.
     */
    public void setItems(final Achievement current, ArrayList<Achievement> achieved, ArrayList<Achievement> notAchived) {
        items.clear();
        achievedItems.clear();
        notAchievedItems.clear();

        Achievement achievement1 = new Achievement();
        achievement1.setId(0);
        achievement1.type = 1;
        achievement1.setCreationType(10);
        items.add(achievement1);

        if (current != null) {
            // The caller's object is changed in place, so its type stays 2 after this call.
            current.type = 2;
            items.add(current);
        } else {
            // Without a current achievement, a placeholder fills the self request slot, so
            // position 1 always holds a type 2 row. The raw cast is what lets the placeholder's
            // BaseModel type into this list.
            BaseModel achievement2 = new Achievement();
            achievement2.type = 2;
            ((ArrayList) items).add(achievement2);
        }

        // Header row for the achieved group; the title colours set below make it black on white.
        if (achieved != null && achieved.size() > 0) {
            Achievement achievement = new Achievement();
            achievement.setId(0);
            achievement.type = 3;
            achievement.achieved = true;
            achievement.setTitleColor(Color.BLACK);
            achievement.setTitleBgColor(Color.WHITE);
            items.add(achievement);
            items.addAll(achieved);
            achievedItems.addAll(achieved);
        }

        if (notAchived != null && notAchived.size() > 0) {
            Achievement achievement = new Achievement();
            achievement.setId(0);
            achievement.type = 5;
            achievement.achieved = false;
            items.add(achievement);
            items.addAll(notAchived);
            notAchievedItems.addAll(notAchived);
        }

        // A full refresh is used because the position of every row may have shifted.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Achievement item = items.get(position);
        if (holder instanceof FameViewHolder) {
            FameViewHolder vh = (FameViewHolder) holder;
            vh.bind(item);
        } else if (holder instanceof SelfRequestViewHolder) {
            SelfRequestViewHolder vh = (SelfRequestViewHolder) holder;
            vh.bind(item);
        } else if (holder instanceof NotAchievedViewHolder) {
            NotAchievedViewHolder vh = (NotAchievedViewHolder) holder;
            vh.bind(item);
        } else if (holder instanceof FameAchievementViewHolder) {
            FameAchievementViewHolder vh = (FameAchievementViewHolder) holder;
            vh.bind(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1, 3 and 5 share the title layout and holder. Each layout is sized to the layout
        // manager's full width with wrap-content height, so the parent must be a RecyclerView with
        // a layout manager already set.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fame_cell_title, null);
            ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(
                    ((RecyclerView) parent).getLayoutManager().getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);

            return new FameAchievementViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fame_cell_selfrequest, null);
            ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(
                    ((RecyclerView) parent).getLayoutManager().getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);

            return new FameViewHolder(view, listener);
        } else if (viewType == 3 || viewType == 5) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fame_cell_title, null);
            ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(
                    ((RecyclerView) parent).getLayoutManager().getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);

            return new FameAchievementViewHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fame_cell_achived, null);
            ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(
                    ((RecyclerView) parent).getLayoutManager().getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);

            return new SelfRequestViewHolder(view, listener);
        } else if (viewType == 6) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fame_cell_not_achive, null);
            ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(
                    ((RecyclerView) parent).getLayoutManager().getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);

            return new NotAchievedViewHolder(view, listener);
        }

        return null;
    }
}
