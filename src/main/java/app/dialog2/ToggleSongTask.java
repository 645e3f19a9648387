/*
 * Sends a like or unlike request for a song Record and writes the result back to a list row's
 * checkbox and TransferItem. A constructor records the checkbox state and resolves the song.
 * onPreExecute disables the checkbox, doInBackground does nothing, and onPostExecute sends action
 * 1 or 7 with the song as the request body. The reply sets the checkbox and setActive, re-enables
 * the box, and then either reports to a StatusCallback or, when no callback is given, refreshes
 * the adapter.
 */
package app.dialog2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import app.avatar2.TransferItem;
import app.callbacks.StatusCallback;
import app.model2.BaseModel;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import v9.AppConfig;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util2.AppHelper;

public class ToggleSongTask extends AsyncTask<Void, Void, Void> {
    BaseAdapter adapter;
    /**
     * When set, server replies are reported through onStatus, and the reply callbacks do not
     * notify any adapter.
     */
    StatusCallback callback = null;
    CheckBox checkBox;
    Context context;
    TransferItem itemState;
    int position;
    RecyclerView.Adapter recycler;
    /**
     * Song sent as the request body. It stays null when it cannot be resolved, which makes
     * onPostExecute skip the request.
     */
    Record song = null;
    /**
     * Checkbox state read once in the constructor. True selects like (action code 1) and false
     * selects unlike (action code 7).
     */
    boolean wasChecked = false;

    public ToggleSongTask(Context ctx, BaseAdapter adapter, TransferItem item, int pos) {
        this.context = ctx;
        this.adapter = adapter;
        this.itemState = item;
        this.position = pos;
        CheckBox checkBox2 = item.getCheckBox();
        this.checkBox = checkBox2;
        // Read once here, so later changes to the checkbox do not change which request this task
        // sends.
        this.wasChecked = checkBox2.isChecked();
        // The song is looked up through resolveDetail first, then from the file data only if it is
        // a Record. If both fail, song stays null and onPostExecute sends nothing.
        if (item.getFile() == null) {
            this.song = item.resolveDetail();
        } else if (item.resolveDetail() != null) {
            this.song = item.resolveDetail();
        } else if (item.getFile().entry instanceof Record) {
            this.song = (Record) item.getFile().entry;
        }
    }

    /**
     * RecyclerView variant. The row is refreshed with notifyItemChanged(pos) instead of
     * notifyDataSetChanged.
     */
    public ToggleSongTask(Context ctx, RecyclerView.Adapter recycler, TransferItem item, int pos) {
        this.context = ctx;
        this.recycler = recycler;
        this.itemState = item;
        this.position = pos;
        CheckBox checkBox2 = item.getCheckBox();
        this.checkBox = checkBox2;
        this.wasChecked = checkBox2.isChecked();
        if (item.getFile() == null) {
            this.song = item.resolveDetail();
        } else if (item.resolveDetail() != null) {
            this.song = item.resolveDetail();
        } else if (item.getFile().entry instanceof Record) {
            this.song = (Record) item.getFile().entry;
        }
    }

    /**
     * Variant with a StatusCallback. Server replies go to cb instead of triggering an adapter
     * refresh.
     */
    public ToggleSongTask(Context ctx, RecyclerView.Adapter recycler, TransferItem item, int pos, StatusCallback cb) {
        this.callback = cb;
        this.context = ctx;
        this.recycler = recycler;
        this.itemState = item;
        this.position = pos;
        CheckBox checkBox2 = item.getCheckBox();
        this.checkBox = checkBox2;
        this.wasChecked = checkBox2.isChecked();
        if (item.getFile() == null) {
            this.song = item.resolveDetail();
        } else if (item.resolveDetail() != null) {
            this.song = item.resolveDetail();
        } else if (item.getFile().entry instanceof Record) {
            this.song = (Record) item.getFile().entry;
        }
    }

    /**
     * Posts the song for the current profile under action code 1, and the reply arrives later in
     * the callback. Without a network it reverts at once.
     */
    private void like(String id) {
        if (NetworkUtils.isNetworkAvailable(this.context)) {
            new Record().setId(AppHelper.parseIntSafe(id));
            ServerApi2.sendPostObject((Activity) this.context, AppConfig.getCurrentProfile(), 1, this.song, new ServerApi2.ActionCallback2() {
                @Override
                public void onActionDone(SessionManager session, int code, BaseModel data, String errorMessage) {
                    if (errorMessage == null) {
                        // On success setActive receives the recorded state, and the box is forced
                        // checked, matching status 1.
                        ToggleSongTask.this.itemState.setActive(ToggleSongTask.this.wasChecked);
                        ToggleSongTask.this.checkBox.setChecked(true);
                        StatusCallback statusCallback = ToggleSongTask.this.callback;
                        if (statusCallback != null) {
                            statusCallback.onStatus(1, null);
                        }
                    } else {
                        ToastHelper.showSuccessToast((Activity) ToggleSongTask.this.context, errorMessage);
                        // On a server error setActive receives the inverse, and the box is forced
                        // unchecked, matching status 0.
                        ToggleSongTask.this.itemState.setActive(!ToggleSongTask.this.wasChecked);
                        ToggleSongTask.this.checkBox.setChecked(false);
                        StatusCallback statusCallback = ToggleSongTask.this.callback;
                        if (statusCallback != null) {
                            statusCallback.onStatus(0, null);
                        }
                    }
                    // Re-enabled after every reply, undoing the disable from onPreExecute.
                    ToggleSongTask.this.checkBox.setEnabled(true);
                    // With a callback, no adapter is notified here.
                    if (ToggleSongTask.this.callback == null) {
                        if (ToggleSongTask.this.adapter != null) {
                            ToggleSongTask.this.adapter.notifyDataSetChanged();
                        } else if (ToggleSongTask.this.recycler != null) {
                            ToggleSongTask.this.recycler.notifyItemChanged(ToggleSongTask.this.position);
                        }
                    }
                }
            });
            return;
        }
        // Offline path: shows a toast, passes the inverse state to setActive and re-enables the
        // box. It notifies an adapter even when a callback is set, does not call onStatus and
        // leaves the checked state unchanged.
        ToastHelper.showSuccessToast((Activity) this.context, this.context.getResources().getString(R.string.internet_offline));
        this.itemState.setActive(!this.wasChecked);
        this.checkBox.setEnabled(true);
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
     * Mirror of like with action code 7. On success the box ends unchecked with status 0; on
     * failure it ends checked with status 1.
     */
    private void unlike(String id) {
        if (NetworkUtils.isNetworkAvailable(this.context)) {
            new Record().setId(AppHelper.parseIntSafe(id));
            ServerApi2.sendPostObject((Activity) this.context, AppConfig.getCurrentProfile(), 7, this.song, new ServerApi2.ActionCallback2() {
                @Override
                public void onActionDone(SessionManager session, int code, BaseModel data, String errorMessage) {
                    // In both methods, onStatus reports the checked state the box is left in: 1
                    // for checked, 0 for unchecked.
                    if (errorMessage == null) {
                        ToggleSongTask.this.itemState.setActive(ToggleSongTask.this.wasChecked);
                        ToggleSongTask.this.checkBox.setChecked(false);
                        StatusCallback statusCallback = ToggleSongTask.this.callback;
                        if (statusCallback != null) {
                            statusCallback.onStatus(0, null);
                        }
                    } else {
                        ToastHelper.showSuccessToast((Activity) ToggleSongTask.this.context, errorMessage);
                        ToggleSongTask.this.itemState.setActive(!ToggleSongTask.this.wasChecked);
                        ToggleSongTask.this.checkBox.setChecked(true);
                        StatusCallback statusCallback = ToggleSongTask.this.callback;
                        if (statusCallback != null) {
                            statusCallback.onStatus(1, null);
                        }
                    }
                    ToggleSongTask.this.checkBox.setEnabled(true);
                    if (ToggleSongTask.this.callback == null) {
                        if (ToggleSongTask.this.adapter != null) {
                            ToggleSongTask.this.adapter.notifyDataSetChanged();
                        } else if (ToggleSongTask.this.recycler != null) {
                            ToggleSongTask.this.recycler.notifyItemChanged(ToggleSongTask.this.position);
                        }
                    }
                }
            });
            return;
        }
        ToastHelper.showSuccessToast((Activity) this.context, this.context.getResources().getString(R.string.internet_offline));
        this.itemState.setActive(!this.wasChecked);
        this.checkBox.setEnabled(true);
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
        // Acts only while the item's index still equals the captured position and a song was
        // found; otherwise no request is sent and the box is re-enabled.
        if (this.itemState.getIndex() == this.position && this.song != null) {
            // wasChecked true sends a like and false an unlike. The id string comes from the song,
            // which is itself the body that gets posted.
            if (this.wasChecked) {
                like(String.valueOf(this.song.getId()));
            } else {
                unlike(String.valueOf(this.song.getId()));
            }
        } else {
            this.checkBox.setEnabled(true);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Stays disabled until a reply, the offline path or a skipped request re-enables it.
        if (this.itemState.getIndex() == this.position) {
            this.checkBox.setEnabled(false);
        }
    }
}
