/*
 * Click handler for the follow button on one suggested-user card. It keeps that card's views and
 * user, and on click with the network up it hides the button behind the processing view and posts
 * a follow or unfollow request chosen by followedByMe. It passes itself to the callback that
 * restores the views. When offline it only shows a toast.
 */
package app.feed3;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tortefen.mykara.R;

import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.NetworkUtils;
import app.util.ToastHelper;

class FollowClickListener implements View.OnClickListener {
    final SuggestSectionHolder holder;
    final TextView processingView;
    final TextView followButton;
    final UserProfile user;
    final TextView labelView;

    FollowClickListener(SuggestSectionHolder holder, TextView processingView, TextView followButton, UserProfile user, TextView labelView) {
        this.holder = holder;
        this.processingView = processingView;
        this.followButton = followButton;
        this.user = user;
        this.labelView = labelView;
    }

    @Override
    public void onClick(View view) {
        if (NetworkUtils.isNetworkAvailable(holder.context)) {
            //show loading
            processingView.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.GONE);

            // 2 = follow, 6 = unfollow
            if (!user.followedByMe)
                ServerApi2.sendPostObject((Activity) holder.context, AppConfig.getCurrentProfile(), 2, user, new FollowCallback(this));
            else
                ServerApi2.sendPostObject((Activity) holder.context, AppConfig.getCurrentProfile(), 6, user, new UnfollowCallback(this));
        } else
            ToastHelper.showSuccessToast((Activity) holder.context, holder.context.getResources().getString(R.string.internet_offline));
    }
}
