/*
 * Handles the reply to an unfollow request. A null message means success, so it clears
 * followedByMe, posts the same event, rewrites the quota 0 label and restores the follow look of
 * the button. A non-null message is shown as a toast. Both paths hide the processing view and show
 * the button again.
 */
package app.feed3;

import android.app.Activity;
import android.view.View;

import com.tortefen.mykara.R;

import app.event.ValueHolder;
import app.model2.BaseModel;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.util.ToastHelper;

import org.greenrobot.eventbus.EventBus;

class UnfollowCallback implements ServerApi2.ActionCallback2 {
    final FollowClickListener listener;

    UnfollowCallback(FollowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActionDone(SessionManager mySession, int code, BaseModel model, String message) {
        if (message == null) { // OKE
            EventBus.getDefault().post(new ValueHolder(16));
            // With the flag cleared, the next click on this button sends a follow request again.
            listener.user.followedByMe = false;

            if(listener.user.quota == 0)
                listener.labelView.setText(listener.user.followers + " " + listener.holder.context.getString(R.string.followers));

            listener.followButton.setVisibility(View.VISIBLE);
            listener.processingView.setVisibility(View.GONE);

            listener.followButton.setText(R.string.follow);
            // Reuses the themed drawable the holder read at construction, matching the
            // not-followed style set in addUserItem.
            listener.followButton.setBackground(listener.holder.followBackground);
            listener.followButton.setTextColor(listener.holder.context.getResources().getColor(R.color.white));
        } else { // FAILED
            ToastHelper.showSuccessToast((Activity) listener.holder.context, message);
            listener.followButton.setVisibility(View.VISIBLE);
            listener.processingView.setVisibility(View.GONE);
        }
    }
}
