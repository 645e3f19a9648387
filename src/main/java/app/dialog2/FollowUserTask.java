/*
 * Follows or unfollows one feed row's user. The constructor reads the wanted state from the row's
 * checkbox; onPreExecute swaps the checkbox for the spinner; onPostExecute sends the request
 * through ServerApi2 and lets its callback finish the work. Every path ends in done(), which
 * restores the checkbox, hides the spinner and refreshes the adapter. The context must be an
 * Activity, since it is cast for the request and for the toast.
 */
package app.dialog2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.tortefen.mykara.R;

import org.greenrobot.eventbus.EventBus;

import app.avatar2.TransferItem;
import app.event.ValueHolder;
import app.model2.BaseModel;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import v9.AppConfig;

/**
 * Follows (action 2) or unfollows (action 6) the user of a feed row, as its checkbox asks. While
 * the request runs the checkbox is hidden and the row's spinner shown; on failure the checkbox
 * goes back to its previous state.
 */
public class FollowUserTask extends AsyncTask<Void, Void, Void> {
    Context context;
    BaseAdapter adapter;
    TransferItem itemState;
    int position;
    CheckBox checkBox;
    ProgressBar progressBar;
    UserProfile user;
    /**
     * The checkbox state at construction. Both the action sent and the state restored on failure
     * come from it, not from later clicks.
     */
    boolean wanted;

    public FollowUserTask(Context ctx, BaseAdapter adapter, TransferItem item, int pos) {
        this.context = ctx;
        this.adapter = adapter;
        this.itemState = item;
        this.position = pos;
        this.checkBox = item.getCheckBox();
        this.progressBar = item.getProgressBar();
        this.wanted = checkBox.isChecked();
        // Without a UserProfile entry, user stays null and the task ends as a failure with no
        // request and no toast.
        if (item.getFile() != null && item.getFile().entry instanceof UserProfile) {
            this.user = (UserProfile) item.getFile().entry;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        checkBox.setVisibility(View.GONE);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (user == null) {
            done(false, null);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            done(false, context.getResources().getString(R.string.internet_offline));
            return;
        }
        UserProfile target = new UserProfile();
        target.setId(user.getId());
        // Only the id is copied into the target profile; wanted true sends action 2, false sends
        // action 6.
        ServerApi2.sendPostObject((Activity) context, AppConfig.getCurrentProfile(), wanted ? 2 : 6, target,
                new ServerApi2.ActionCallback2() {
                    @Override
                    public void onActionDone(SessionManager session, int code, BaseModel data, String errorMessage) {
                        if (errorMessage == null) {
                            EventBus.getDefault().post(new ValueHolder(16));
                            user.followedByMe = wanted;
                            // The follower count is clamped at zero; for example, unfollowing at 0
                            // followers keeps 0.
                            user.followers = Math.max(0, user.followers + (wanted ? 1 : -1));
                        }
                        done(errorMessage == null, errorMessage);
                    }
                });
    }

    private void done(boolean success, String message) {
        if (message != null) {
            ToastHelper.showSuccessToast((Activity) context, message);
        }
        // On failure the checkbox flips back. For example, a row checked to follow whose request
        // failed is shown unchecked again, with the server's error message, when there is one,
        // shown in the success toast style.
        boolean state = success ? wanted : !wanted;
        itemState.setActive(state);
        checkBox.setChecked(state);
        checkBox.setVisibility(View.VISIBLE);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
