/*
 * Builds a compact profile card for one user. It inflates the layout, sizes and places the avatar
 * from the screen width, fills in the name, level and counts, and styles the buttons and header by
 * membership level. The constructor binds the views once with the data already held and again when
 * the server refresh callback fires. Both the Follow and Unfollow buttons call toggleFollow, which
 * sends a request under a loading dialog and, on success, swaps which of the two buttons is
 * visible. Taps on the chat button are reported through the public listener field, and callers
 * obtain the card from getRootView.
 */
package app.profile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tortefen.mykara.R;

import app.avatar2.AvatarBinder;
import app.model2.BaseModel;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.LoadingDialog;
import app.util.ViewUtils;

import audio.DisplayUtils;

public class MiniProfile {
    Activity activity;
    /**
     * Receives onResult(2, null) when the chat button is tapped on another user's card. The click
     * handler calls it without a null check, so it must be assigned before that tap can happen.
     */
    public ServerApi2.StatusCallback listener;
    View rootView;
    UserProfile user;
    /**
     * Holds the most recent loading dialog. Each showProgressDialog call replaces it, and
     * dismissProgressDialogDelayed dismisses whichever dialog is stored when its timer fires.
     */
    LoadingDialog progressDialog = null;

    public View getRootView() {
        return rootView;
    }

    public MiniProfile(Activity activity, final UserProfile user) {
        rootView = LayoutInflater.from(activity).inflate(R.layout.miniprofile, null);
        this.activity = activity;
        this.user = user;
        float screenWidth = DisplayUtils.getScreenWidth();
        final float sizeDp = 350f;
        // The avatar side in pixels is 120/350 of the screen width. For a 1080 px wide screen that
        // is about 370.3 px.
        float avatarSizeDp = 120f / sizeDp * (screenWidth * 1f);

        ViewGroup avatarFrame = rootView.findViewById(R.id.avatar_frame);

        // Center the avatar horizontally and let it overlap the header image
        ViewGroup.MarginLayoutParams frameParams = new FrameLayout.LayoutParams((int)avatarSizeDp, (int)avatarSizeDp);
        // For a 1080 px screen, iconHeight is about 394.8 and sub is about 185.1 + 57.0 = 242.1.
        // That gives a top margin of about 152 px and a left margin of (1080 - 370.3) / 2, about
        // 355 px.
        float iconHeight = screenWidth * 1083f / 960f * (sizeDp / 1080f);
        float sub = (avatarSizeDp / 2.0f + avatarSizeDp / 6.5f);
        float topPixels = iconHeight - sub;
        float leftPixels = (screenWidth - avatarSizeDp) / 2;
        frameParams.setMargins((int)leftPixels, (int)topPixels, 0, 0);
        avatarFrame.setLayoutParams(frameParams);

        // The inner frame gets the same square size but no margins, so it fills the positioned
        // outer frame.
        ViewGroup.LayoutParams avatarParams = new FrameLayout.LayoutParams((int)avatarSizeDp, (int)avatarSizeDp);
        RelativeLayout avatarFrame2 = avatarFrame.findViewById(R.id.avatar_frame2);
        avatarFrame2.setLayoutParams(avatarParams);

        // The no-argument Handler binds to the calling thread's Looper, so the constructor has to
        // run on a thread that has one, normally the main thread. The avatar setup is deferred by
        // 10 ms rather than run inline.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AvatarBinder.Companion.setupAvatarFrame(activity, user, avatarFrame);
            }
        }, 10);


        // The callback ignores error, so a failed refresh still rebinds the views with whatever
        // user currently holds.
        ServerApi2.refreshUserInfo(activity, user, new ServerApi2.ItemListCallback3(){
            @Override
            public void onItemList(BaseModel list, String error) {
                bindViews();
            }
        });

        bindViews();
    }

    /**
     * Dismisses 500 ms later instead of immediately. Any exception from dismiss is caught and
     * printed rather than propagated.
     */
    void dismissProgressDialogDelayed() {
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

            }
        }, 500);
    }

    /**
     * Does nothing on the viewer's own card. It sends action code 6 when the user is already in
     * the current profile's joined list and code 2 otherwise, so one method serves both buttons.
     * The dialog is dismissed on success and on error, but the buttons only swap on success.
     */
    void toggleFollow() {
        if (!user.isSelf()) {
            showProgressDialog();
            if (AppConfig.getCurrentProfile().isInJoinedList(user)) {
                ServerApi2.sendPostObject(activity, AppConfig.getCurrentProfile(), 6, user, new ServerApi2.ActionCallback2() {
                    public void onActionDone(SessionManager params, int status, BaseModel item, String error) {
                        if (error == null) {
                            dismissProgressDialogDelayed();
                            updateFollowButtons();
                        } else {
                            dismissProgressDialogDelayed();
                        }
                    }
                });
            }
            else {
                ServerApi2.sendPostObject(activity, AppConfig.getCurrentProfile(), 2, user, new ServerApi2.ActionCallback2() {
                    public void onActionDone(SessionManager params, int status, BaseModel item, String error) {
                        if (error == null) {
                            dismissProgressDialogDelayed();
                            updateFollowButtons();
                        } else {
                            dismissProgressDialogDelayed();
                        }
                    }
                });
            }
        }
    }

    /**
     * Can run more than once: setOnClickListener replaces the previous listener, so rebinding
     * after the refresh does not stack handlers.
     */
    void bindViews() {
        UserProfile mUser = user;

        TextView tv = rootView.findViewById(R.id.tvUsername);
        tv.setText(mUser.username);
        tv = rootView.findViewById(R.id.tvLevel);
        String levelStr = "Level " + mUser.getExpLevel();
        tv.setText(levelStr);
        tv = rootView.findViewById(R.id.tvNumFollowers);
        tv.setText("" +  mUser.followers);
        tv = rootView.findViewById(R.id.tvNumFollowings);
        tv.setText("" +  mUser.following);

        rootView.findViewById(R.id.buttonFollow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleFollow();
            }
        });
        rootView.findViewById(R.id.buttonUnfollow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleFollow();
            }
        });
        rootView.findViewById(R.id.buttonChat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!user.isSelf()) {
                    listener.onResult(2, null);
                }
            }
        });

        // Only hides the button row; no branch makes it visible again. INVISIBLE keeps the row's
        // space in the layout.
        if (mUser.isSelf()) {
            rootView.findViewById(R.id.button_frame).setVisibility(View.INVISIBLE);
        }

        updateFollowButtons();
        // The four tables are indexed by member level code 0–4. A 0 in either button table means
        // the layout's default background is kept, so level 0 only changes the header image and
        // the chat text color.
        int[] followButtonBg = new int[] {0,
                R.drawable.button_bg_profile_silver,
                R.drawable.button_bg_profile_gold,
                R.drawable.button_bg_profile_platinum,
                R.drawable.button_bg_profile_diamond};
        int[] chatButtonBg = new int[] {0,
                R.drawable.button_bg_profile_silver_nofill,
                R.drawable.button_bg_profile_gold_nofill,
                R.drawable.button_bg_profile_platinum_nofill,
                R.drawable.button_bg_profile_diamond_nofill};
        int[] bgImageResIds = new int[] {R.drawable.hv_miniprofile_user,
                R.drawable.hv_miniprofile_silver,
                R.drawable.hv_miniprofile_gold,
                R.drawable.hv_miniprofile_platinum,
                R.drawable.hv_miniprofile_diamond};
        int[] colorIds = new int[] {R.color.colorPrimary, R.color.color_silver, R.color.color_golden, R.color.color_platinum, R.color.color_diamond};

        int levelCode = UserProfile.getMemberLevelCode(mUser.getActiveSubscriptionType());
        // Codes outside 0–4 skip all level styling, which also keeps every lookup inside the
        // five-entry arrays.
        if (levelCode >= 0 && levelCode < 5) {
            View followButton = rootView.findViewById(R.id.buttonFollow);
            int bgId = followButtonBg[levelCode];
            if (bgId != 0) {
                ViewUtils.setBackgroundById(activity, bgId, followButton);
            }
            View chatButton = rootView.findViewById(R.id.buttonChat);
            bgId = chatButtonBg[levelCode];
            if (bgId != 0) {
                ViewUtils.setBackgroundById(activity, bgId, chatButton);
            }
            ImageView bg = rootView.findViewById(R.id.background);
            bgId = bgImageResIds[levelCode];
            if (bgId > 0) {
                bg.setImageResource(bgId);
            }
            else {
                bg.setVisibility(View.INVISIBLE);
            }

            tv = rootView.findViewById(R.id.tvChatTo);
            tv.setTextColor(ContextCompat.getColor(activity, colorIds[levelCode]) );
        }
    }

    void showProgressDialog()
    {
        progressDialog = LoadingDialog.showLoading(activity, false);
    }

    /**
     * Users in the current profile's joined list show only Unfollow, and all others show only
     * Follow. GONE removes the hidden button from the layout entirely.
     */
    void updateFollowButtons() {
        if (AppConfig.getCurrentProfile().isInJoinedList(user)) {
            rootView.findViewById(R.id.buttonUnfollow).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonFollow).setVisibility(View.GONE);

        }
        else {
            rootView.findViewById(R.id.buttonUnfollow).setVisibility(View.GONE);
            rootView.findViewById(R.id.buttonFollow).setVisibility(View.VISIBLE);
        }
    }
}
