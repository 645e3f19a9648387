/*
 * Handles the server reply to a follow request sent by FollowClickListener. A null message counts
 * as success, so it marks the user followed, posts an event, redraws the follower label and
 * restyles the button; otherwise it shows the message in a toast. Both paths swap the processing
 * view back to the button.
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

class FollowCallback implements ServerApi2.ActionCallback2 {
    final FollowClickListener listener;

    FollowCallback(FollowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActionDone(SessionManager mySession, int code, BaseModel model, String message) {
        if (message == null) { // OKE
            EventBus.getDefault().post(new ValueHolder(16));
            // Flipping followedByMe makes the next click on the same button send an unfollow
            // request instead.
            listener.user.followedByMe = true;

            // Only quota 0 cards have their label redrawn here, from user.followers, which this
            // callback does not change; labels set for other quotas stay as they were.
            if(listener.user.quota == 0)
                listener.labelView.setText(listener.user.followers + " " + listener.holder.context.getString(R.string.followers));

            listener.followButton.setVisibility(View.VISIBLE);
            listener.processingView.setVisibility(View.GONE);

            listener.followButton.setText(R.string.followed_user_suggest);
            listener.followButton.setBackground(listener.holder.context.getResources().getDrawable(R.drawable.bg_border_1_gray));
            listener.followButton.setTextColor(listener.holder.context.getResources().getColor(R.color.kTableViewDetailLabelColor));

        } else { // FAILED
            ToastHelper.showSuccessToast((Activity) listener.holder.context, message);
            listener.followButton.setVisibility(View.VISIBLE);
            listener.processingView.setVisibility(View.GONE);
        }
    }
}
