/*
 * Custom frame that inflates an avatar layout into itself, sizes its avatar_frame child as a
 * square, and hands all avatar, effect and status-icon drawing to AvatarBinder.Companion. An
 * account must be set with bindAccount or setMsAccount first, because loadAvatar and reloadAvatar
 * return at once without one. scheduleRetry starts a ten-second Handler loop that calls
 * applyAvatarImage, and suspend ends it. The refreshScheduled and stopped flags are shared between
 * that loop and its callers.
 */
package com.tortefen.mykara.customview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.avatar2.AvatarBinder;
import app.chat.FirebaseChatService;
import app.model2.Effect;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.ui.StyleableIds;

public class AvatarImage extends FrameLayout{
    /**
     * True while a run is posted, so repeated scheduleRetry calls never queue a second one.
     */
    boolean refreshScheduled = false;
    /**
     * The no-argument constructor binds it to the Looper of the thread that builds the view, so
     * delayed runs execute there.
     */
    Handler handler = new Handler();
    UserProfile account;
    private View avatarFrame;
    private Context context;
    boolean stopped = false;
    public AvatarImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AvatarImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    /**
     * Only runs with attributes, and only then is avatarFrame assigned. It reads layout_width in
     * pixels and uses it for both sides of avatar_frame, so a declared width of 48px gives a 48x48
     * frame.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.avatarImageAttrs, 0, 0);
            try {
                TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_width});
                int width = array.getDimensionPixelSize(0, 0);
                array.recycle();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.avatar_effect_layout, this, true);
                avatarFrame = this.findViewById(R.id.avatar_frame);
                LayoutParams params = (LayoutParams) avatarFrame.getLayoutParams();
                params.width = width;
                params.height = width;
                avatarFrame.setLayoutParams(params);
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Each run clears the flag, posts the next run unless stopped, and then cycles the image.
     * Because the next run is posted before applyAvatarImage, a failing call does not end the
     * loop. After suspend, a run that is already posted still applies the image once but posts
     * nothing more.
     */
    public void scheduleRetry() {
        if(refreshScheduled){
            return;
        }
        if(!stopped) {
            refreshScheduled =true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshScheduled =false;
                        if (!stopped) {
                            scheduleRetry();
                        }
                        applyAvatarImage();
                    }catch (Throwable t){
                        t.printStackTrace();
                    }
                }
            }, 10000);
        }else{
            refreshScheduled = false;
        }
    }
    public void loadAvatar(){
        if(account == null){
            return;
        }
        Effect avatarEffect = account.getAvatarEffect();
        AvatarBinder.Companion.bindAvatarFrame(getContext(), account, avatarEffect, false, avatarFrame);

    }

    /**
     * When status is true, this also asks the chat service for the user's state and shows the
     * status icon once it answers. The callback ignores the returned values.
     */
    public void reloadAvatar(boolean status, boolean onlineChange) {
        if(account == null){
            return;
        }
        Effect avatarEffect = account.getAvatarEffect();
        AvatarBinder.Companion.applyAvatarFrame(getContext(), account, avatarEffect, status, onlineChange,  avatarFrame);
        if(status) {
            FirebaseChatService.getInstance().loadUserState(account, new ServerApi2.StatusCallback() {
                @Override
                public void onResult(int status, String statusText) {
                    AvatarBinder.Companion.showStatusIcon(account, avatarFrame);
                }
            });
        }
    }


    public void refreshAvatar(boolean status){
        reloadAvatar(status, true);
    }


    public ImageView getAvatarImageView() {
        return (ImageView) avatarFrame.findViewById(R.id.avatar);
    }


    /**
     * Errors are printed and swallowed, so the retry loop's calls never throw.
     */
    public void applyAvatarImage() {
        try {
            ImageView avatarImageView = avatarFrame.findViewById(R.id.avatar);
            AvatarBinder.Companion.cycleAccountAvatar(account, avatarImageView);
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    public void bindAccount(UserProfile account, boolean enableNavigate) {
        this.account = account;

        if(enableNavigate){
            avatarFrame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the profile only for another user with a positive id, reading the
                    // account at click time. The context is cast to Activity, so this view must be
                    // built with an Activity context.
                    if (AvatarImage.this.account.getId() != AppConfig.getCurrentProfile().user.getId() && AvatarImage.this.account.getId() > 0) {
                        ActivityFragmentCarrier.openProfile(((Activity)context), AvatarImage.this.account);
                    }
                }
            });
        }
    }

    /**
     * Nothing clears this flag, so scheduleRetry posts nothing after it is set.
     */
    public void suspend() {
        stopped = true;
    }

    public void setMsAccount(UserProfile account) {
        bindAccount(account, true);
    }
}
