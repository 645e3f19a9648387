/*
 * Shows a list of earning tasks for either beans or experience, chosen by the "activity_type"
 * argument. onCreateView reads that argument before it builds the RecyclerView and its
 * NorbeZoAdapter, because the adapter needs the type. onViewCreated then wires the back button and
 * sets the header title for the same type.
 */
package app.norbezo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.fragment.BaseFragment;

import app.util.LoadingDialog;

import app.ui.RecyclerUtils;

public class NorbeZoFragment extends BaseFragment implements View.OnClickListener {
    private NorbeZoAdapter adapter;
    private int activityType;
    private RecyclerView recyclerView;
    private View rootView = null;

    private void setupViews(View view) {
        // The activity and loadingDialog fields come from BaseFragment.
        loadingDialog = new LoadingDialog(activity);
        recyclerView = view.findViewById(R.id.rv_earn_bean);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // The adapter is built with activityType, so the type must be read before setupViews runs.
        adapter = new NorbeZoAdapter(activity, activityType);
        recyclerView.setAdapter(adapter);

        RecyclerUtils.setup(recyclerView, View.OVER_SCROLL_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Arguments must be set, or this throws; a missing key reads as 0, which selects the bean
        // list.
        activityType = getArguments().getInt("activity_type");
        rootView = null;
        // Inflating with no parent means the root's layout params are not taken from a container.
        rootView = layoutInflater.inflate(R.layout.fragment_earn_bean, null);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public boolean hasToolbar() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        imgBack.setOnClickListener(this);
        // Any type other than 0 shows the experience title; both titles are upper-cased.
        if (activityType == 0) {
            setHeaderTitle(getResources().getString(R.string.earn_bean).toUpperCase());
        } else {
            setHeaderTitle(getResources().getString(R.string.earn_exp).toUpperCase());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgBack) {
            // finish closes the whole hosting activity, not just this fragment.
            this.activity.finish();
        }
    }
}
