/*
 * Sends a like or unlike request for one UserProfile and writes the outcome back onto a list row.
 * The constructor records the row's checkbox state and the profile to send. onPreExecute swaps the
 * checkbox for a spinner, doInBackground does nothing, and onPostExecute chooses like or unlike
 * from the recorded state. Both of these act only while the item's getMaxProgress equals the
 * position given at construction. Each server reply, or the offline path, updates the
 * TransferItem, shows the checkbox again and refreshes whichever adapter is set.
 */
package app.dialog2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import org.greenrobot.eventbus.EventBus;

import app.avatar2.TransferItem;
import app.event.ValueHolder;
import app.model2.BaseModel;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util2.AppHelper;

public class LikeTask extends AsyncTask<Void, Void, Void> {
    BaseAdapter adapter;
    CheckBox checkBox;
    Context context;
    TransferItem itemState;
    /**
     * Row index this task was built for. It is compared with getMaxProgress both before the
     * spinner is shown and before the request is sent.
     */
    int position;
    ProgressBar progressBar;
    /**
     * Refreshed with notifyItemChanged(position) only when adapter is null. The BaseAdapter always
     * takes precedence.
     */
    RecyclerView.Adapter recycler;
    /**
     * Profile whose id is sent. It comes from getSession when the item has no file; otherwise the
     * file entry is cast, so that entry must be a UserProfile or a ClassCastException follows.
     */
    UserProfile request;
    /**
     * Checkbox state read once at construction. True selects like (action code 2) and false
     * selects unlike (action code 6). On success this value is passed to setCancelled; on failure
     * its inverse is passed.
     */
    boolean wasChecked = false;

    public LikeTask(Context ctx, BaseAdapter adapter, TransferItem item, int pos) {
        this.request = null;
        this.context = ctx;
        this.adapter = adapter;
        this.itemState = item;
        this.position = pos;
        this.checkBox = item.getCheckBox();
        this.progressBar = item.getProgressBar();
        this.wasChecked = this.checkBox.isChecked();
        if (item.getFile() == null) {
            this.request = item.getSession();
        } else {
            this.request = (UserProfile) item.getFile().entry;
        }
    }

    /**
     * Builds a UserProfile holding only the parsed id and posts it for the current profile under
     * action code 2. The reply arrives later in the callback, so this method returns before the
     * result is known. Without a network the failure bookkeeping runs at once.
     */
    private void like(String id) {
        if (NetworkUtils.isNetworkAvailable(this.context)) {
            UserProfile requester = new UserProfile();
            requester.setId(AppHelper.parseIntSafe(id));
            // context must be an Activity, both here and in the toast calls, or the casts throw.
            ServerApi2.sendPostObject((Activity) this.context, AppConfig.getCurrentProfile(), 2, requester, new ServerApi2.ActionCallback2() {
                @Override
                public void onActionDone(SessionManager session, int code, BaseModel data, String errorMessage) {
                    if (errorMessage == null) {
                        // Event 16 is posted only after a successful reply, so failed and offline
                        // attempts raise no event.
                        EventBus.getDefault().post(new ValueHolder(16));
                        LikeTask.this.itemState.setCancelled(LikeTask.this.wasChecked);
                        TransferItem transferItem = LikeTask.this.itemState;
                        // Success raises getBytesDone by one, for example from 5 to 6. unlike
                        // lowers it by one in the same way.
                        transferItem.setBytesDone(transferItem.getBytesDone() + 1);
                    } else {
                        ToastHelper.showSuccessToast((Activity) LikeTask.this.context, errorMessage);
                        // On a server error the inverse of the recorded checkbox state goes to
                        // setCancelled, the opposite of the success branch.
                        LikeTask.this.itemState.setCancelled(!LikeTask.this.wasChecked);
                    }
                    // This restores the checkbox and hides the spinner
                    // shown in onPreExecute, on every reply.
                    LikeTask.this.checkBox.setVisibility(View.VISIBLE);
                    LikeTask.this.progressBar.setVisibility(View.GONE);
                    // Only one adapter is notified: the BaseAdapter when present, otherwise the
                    // recycler adapter at this task's position.
                    if (LikeTask.this.adapter != null) {
                        LikeTask.this.adapter.notifyDataSetChanged();
                    } else if (LikeTask.this.recycler != null) {
                        LikeTask.this.recycler.notifyItemChanged(LikeTask.this.position);
                    }
                }
            });
            return;
        }
        // Offline: no request is sent, and the same inverse-state, view-restore and refresh steps
        // as a failed reply run immediately.
        ToastHelper.showSuccessToast((Activity) this.context, this.context.getResources().getString(R.string.internet_offline));
        this.itemState.setCancelled(!this.wasChecked);
        this.checkBox.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        BaseAdapter baseAdapter = this.adapter;
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
            return;
        }
        RecyclerView.Adapter recyclerAdapter = this.recycler;
        if (recyclerAdapter != null) {
            recyclerAdapter.notifyItemChanged(this.position);
        }
    }

    /**
     * Same flow as like, but posts action code 6, and a successful reply lowers getBytesDone by
     * one instead of raising it.
     */
    private void unlike(String id) {
        if (NetworkUtils.isNetworkAvailable(this.context)) {
            UserProfile requester = new UserProfile();
            requester.setId(AppHelper.parseIntSafe(id));
            ServerApi2.sendPostObject((Activity) this.context, AppConfig.getCurrentProfile(), 6, requester, new ServerApi2.ActionCallback2() {
                @Override
                public void onActionDone(SessionManager session, int code, BaseModel data, String errorMessage) {
                    if (errorMessage == null) {
                        EventBus.getDefault().post(new ValueHolder(16));
                        LikeTask.this.itemState.setCancelled(LikeTask.this.wasChecked);
                        TransferItem transferItem = LikeTask.this.itemState;
                        transferItem.setBytesDone(transferItem.getBytesDone() - 1);
                    } else {
                        ToastHelper.showSuccessToast((Activity) LikeTask.this.context, errorMessage);
                        LikeTask.this.itemState.setCancelled(!LikeTask.this.wasChecked);
                    }
                    LikeTask.this.checkBox.setVisibility(View.VISIBLE);
                    LikeTask.this.progressBar.setVisibility(View.GONE);
                    if (LikeTask.this.adapter != null) {
                        LikeTask.this.adapter.notifyDataSetChanged();
                    } else if (LikeTask.this.recycler != null) {
                        LikeTask.this.recycler.notifyItemChanged(LikeTask.this.position);
                    }
                }
            });
            return;
        }
        ToastHelper.showSuccessToast((Activity) this.context, this.context.getResources().getString(R.string.internet_offline));
        this.itemState.setCancelled(!this.wasChecked);
        this.checkBox.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        BaseAdapter baseAdapter = this.adapter;
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
            return;
        }
        RecyclerView.Adapter recyclerAdapter = this.recycler;
        if (recyclerAdapter != null) {
            recyclerAdapter.notifyItemChanged(this.position);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // When getMaxProgress no longer equals position, no request is sent and the views are left
        // as they are.
        if (this.itemState.getMaxProgress() == this.position) {
            if (this.wasChecked) {
                // request must be non-null here. Its id is turned into a string and parsed back to
                // an int inside like or unlike.
                like(String.valueOf(this.request.getId()));
            } else {
                unlike(String.valueOf(this.request.getId()));
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.itemState.getMaxProgress() == this.position) {
            this.checkBox.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }
}
