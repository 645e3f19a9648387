/*
 * Shows reward items in a two-column grid through a RewardAdapter that is created in
 * onViewCreated. RedeemFragment creates two of these, sets their category, hands them items after
 * loading and clears their selection on tab changes.
 */
package reward;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.model.object.RewardItem;

import java.util.List;

public class RedeemGridFragment extends Fragment {

    private RecyclerView recycler;
    private Context context;
    private View rootView;

    /**
     * Null until onViewCreated; addItems needs it, while refresh checks for null.
     */
    private RewardAdapter mAdapter;
    /**
     * RedeemFragment sets this to 0 for the card grid and 1 for the gift grid.
     */
    private int category;

    public RedeemGridFragment() {
    }

    public void refresh()
    {
        if (mAdapter != null)
        {
            mAdapter.clearSelection();
        }
    }

    public void addItems(List<RewardItem> items)
    {
        // onViewCreated must have run first, since mAdapter is null before that.
        mAdapter.setItems(items);
        mAdapter.notifyDataSetChanged();
    }

    public void setCategory(int searchCategory)
    {
        category = searchCategory;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_redeem_card_gift, container, false);

        recycler = rootView.findViewById(R.id.rv_reward_item);
        // Two items per row.
        recycler.setLayoutManager(new GridLayoutManager(context, 2));

        // Item animation durations
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(200);
        animator.setChangeDuration(500);
        animator.setMoveDuration(200);
        animator.setRemoveDuration(200);
        recycler.setItemAnimator(animator);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new RewardAdapter(context);
        recycler.setAdapter(mAdapter);
    }
}
