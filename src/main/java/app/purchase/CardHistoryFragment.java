/*
 * Shows a paged, pull-to-refresh list of the user's top-up card history inside a BaseActivity.
 * Pull-to-refresh loads from offset 0, and load-more loads from the count already shown.
 * Api.fetchItemList results either replace or extend the list that the adapter shares by
 * reference. The fragment registers a back-press handler on attach, and goBack removes it before
 * the fragment closes, so back and the header arrow take the same path.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.fragment.BaseFragment;

import app.model2.Api;
import app.model2.ApiPaths;
import app.model2.TopupCard;
import app.util.LoadingDialog;
import app.util.ToastHelper;

import java.util.ArrayList;

public class CardHistoryFragment extends BaseFragment {
    private final String tag = getClass().getSimpleName();

    private View rootView;
    private Context context;
    private Activity activity;
    private LoadingDialog loadingDialog;

    private int currentPage = -1;
    int startPage = 0;

    PullAndLoadListview listView;

    /**
     * The adapter reads this same list object, so the network callback changes the rows just by
     * editing it.
     */
    ArrayList<TopupCard> historyItems = new ArrayList<TopupCard>();

    CardHistoryAdapter adapter;

    /**
     * Returning true tells the activity that back was handled, so nothing else reacts after goBack
     * closes this fragment.
     */
    BaseActivity.BackPressHandler backPressListener = new BaseActivity.BackPressHandler() {
        @Override
        public boolean consumeBack() {
            goBack();
            return true;
        }
    };

    private void initViews(View rootView) {
        TextView title = (TextView)rootView.findViewById(R.id.tvTitle);
        title.setText("LỊCH SỬ NẠP THẺ");

        listView = (PullAndLoadListview) rootView.findViewById(R.id.listview);
        listView.setPullRefreshEnable(true);
        listView.setListViewListener(new PullAndLoadListview.ListViewListener() {
            @Override
            public void onRefresh() {
                // Offset 0 marks a refresh, and the callback then clears the old rows before
                // adding the new ones.
                loadHistory(0);
            }

            @Override
            public void onLoadMore() {
                // The next page starts after the rows already loaded; with 20 rows shown, the
                // request asks for items from position 20.
                loadHistory(historyItems.size());
            }
        });

        // A fresh list is made and handed to the adapter in the same step, so the field and
        // adapter.items stay the same object.
        historyItems = new ArrayList<TopupCard>();
        adapter = new CardHistoryAdapter();
        adapter.items = historyItems;
        listView.setAdapter(adapter);

        rootView.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });


        // The first page is requested as soon as the views exist.
        loadHistory(0);
    }

    @Override
    public void hideLoading() {
        // Any Throwable from dismissing is swallowed, for example when the window is already gone.
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void showLoading() {
        try {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                // showNewLoading returns the dialog actually shown, and it replaces the field so
                // hideLoading later dismisses that instance.
                loadingDialog = loadingDialog.showNewLoading(false);
            }
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.activity = (Activity) context;
        loadingDialog = new LoadingDialog(activity);
        // The host must be a BaseActivity, and the handler sends hardware back presses through
        // goBack.
        BaseActivity act = (BaseActivity)activity;
        act.addBackPressHandler(backPressListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_card_history, null);
        initViews(rootView);
        return rootView;
    }

    public boolean goBack() {
        BaseActivity act = (BaseActivity)activity;
        // The handler is removed before closing so that later back presses do not reach this
        // detached fragment.
        act.removeBackPressHandler(backPressListener);
        closeFragment(true);
        return true;
    }

    public void loadHistory(int startPos) {
        Api.fetchItemList(requireActivity(), startPos, new Api.ListCallback() {
            @Override
            public void onSuccess(int status, boolean canLoadMore, ArrayList itemList) {
                // Both indicators are stopped whichever gesture started the load, since the
                // callback does not know which one it was.
                listView.stopRefresh();
                listView.stopLoadMore();

                // Only an active status with a non-null list changes the data; other responses
                // leave the rows and the load-more state as they were.
                if ((status == ApiPaths.stateActive) && (itemList != null)) {
                    // A refresh replaces the rows instead of appending, which prevents the first
                    // page from showing twice.
                    if (startPos == 0) {
                        historyItems.clear();
                    }

                    historyItems.addAll(itemList);
                    adapter.notifyDataSetChanged();
                    // The server's canLoadMore flag turns the load-more footer on or off after
                    // each successful page.
                    listView.setPullLoadEnable(canLoadMore);
                }
            }

            @Override
            public void onError(int code, String message) {
                listView.stopRefresh();
                listView.stopLoadMore();
                // The server message is shown as a toast after both indicators stop; the rows stay
                // unchanged.
                ToastHelper.showSuccessToast(requireActivity(), message);
            }
        });
    }

    /**
     * The items field must be assigned before the adapter is attached, because getCount reads it
     * directly.
     */
    class CardHistoryAdapter extends BaseAdapter {
        ArrayList<TopupCard> items;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused and only inflated when none is offered; every field is then
            // overwritten for the current item.
            if ( view == null ) {
                view = LayoutInflater.from(requireActivity()).inflate(R.layout.item_card_history, null);
            }

            TopupCard item = items.get(i);

            TextView cardName = (TextView)view.findViewById(R.id.card_name);
            TextView cardDate = (TextView)view.findViewById(R.id.card_date);
            TextView cardSerial = (TextView)view.findViewById(R.id.card_seri);
            TextView cardCode = (TextView)view.findViewById(R.id.card_pin);
            TextView statusMessage = (TextView)view.findViewById(R.id.card_message);

            cardName.setText(item.getDisplayTitle());
            cardDate.setText(item.getCreatedTime());
            cardSerial.setText(item.getSerial());
            cardCode.setText(item.getCode());
            statusMessage.setText(item.getMessage());

            // Rows whose status is TYPE_UNSET get opaque red text, and every other status gets
            // opaque green.
            if ( item.getStatusNum() == TopupCard.TYPE_UNSET ) {
                statusMessage.setTextColor(0xFFFF0024);
            } else {
                statusMessage.setTextColor(0xFF20B81B);
            }

            return view;
        }
    }
}
