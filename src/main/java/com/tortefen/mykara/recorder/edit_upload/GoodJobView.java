/*
 * Hosts the panel shown once a recording ends: depending on a config flag it either plays a score
 * animation or shows a static "good work" image, then works out from the record and song whether
 * saving is free or needs a purchase. The save button either runs the asset purchase request or
 * pushes a RecordUploadView onto the hosting activity's panel stack. The `animating` flag is
 * shared between the constructor, the animation end callback and the tap handlers, so preview and
 * upload stay blocked until the animation finishes.
 */
package com.tortefen.mykara.recorder.edit_upload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity;
import com.tortefen.mykara.customview.TextViewWithImages;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.views.RecorderPanel;

import app.model.RecordItem;
import app.model2.BaseModel;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.ui.common.DialogHelper;
import app.util.ToastHelper;
import app.util2.AppHelper;

import java.util.Vector;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.Glide;

import score.ScoreAnimator;

public class GoodJobView extends RecorderPanel {

    RecordUploaderActivity activity;
    RecordItem recordInfo;

    ScoreAnimator scoreAnimator;

    /**
     * True from the moment the animated reveal is scheduled until its end callback runs; while
     * set, openPreview and openUploadView return without doing anything.
     */
    boolean animating;
    boolean purchasing;
    /**
     * Decided once in the constructor; it selects whether the save button buys the song or opens
     * the upload panel.
     */
    boolean needsPurchase = false;

    /**
     * The layout must be inflated into this view before any findViewById call below, so the
     * inflate comes first.
     */
    public GoodJobView(final RecordUploaderActivity activity, final RecordItem recordInfo) {
        super(activity);
        this.activity = activity;

        final Record recordItem = recordInfo.record;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.getLayoutInflater().inflate(R.layout.view_good_job, this);

        animating = false;
        purchasing = false;

        // Scoring is on unless the "scoring_disable" config flag is true.
        final boolean enableScoring = !AppConfig.getConfigBool("scoring_disable");
        if (enableScoring) {
            // Runs after the animation: it stops the clap sound, reveals the save button and the
            // cover, and clears the flag that blocks taps.
            scoreAnimator = new ScoreAnimator(recordItem.point, findViewById(R.id.anim_window), new ScoreAnimator.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    if (recordItem.localPath != null) {
                        TextView textView = findViewById(R.id.tv_congratulation_msg);
                        textView.setText(recordItem.localPath);
                    }

                    activity.stopPlayer();
                    findViewById(R.id.button_save_record).setVisibility(View.VISIBLE);
                    findViewById(R.id.id_corver).setVisibility(View.VISIBLE);

                    animating = false;
                }
            });

            // The record's isFavorite is used as a one-shot trigger for the animated reveal, and
            // it is cleared on the shared record so a later panel built for the same record shows
            // the score without animation.
            if (recordItem.isFavorite && enableScoring) {
                animating = true;
                recordInfo.record.isFavorite = false;    //Reset flag
                // The animation starts 250 ms later, while the clap plays at once. The save button
                // stays hidden until the end callback makes it visible.
                activity.postDelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        scoreAnimator.show(true);
                    }
                }, 250);

                activity.playClap();
                findViewById(R.id.button_save_record).setVisibility(View.INVISIBLE);
            } else {
                // No delayed animation is scheduled on this branch, so `animating` stays false and
                // the save button and preview respond immediately.
                scoreAnimator.show(false);

                if (recordItem.localPath != null) {
                    TextView textView = findViewById(R.id.tv_congratulation_msg);
                    textView.setText(recordItem.localPath);
                }
            }
        } else {
            findViewById(R.id.imgGoodWork).setVisibility(View.VISIBLE);

            // The point is zeroed on the shared record, so any later panel or upload that reads it
            // sees 0 while scoring is disabled.
            recordItem.point = 0;
            findViewById(R.id.anim_window).setVisibility(View.GONE);
            findViewById(R.id.tv_congratulation_msg).setVisibility(View.GONE);
        }

        // Must be assigned before setupAvatars runs below, because that method reads
        // this.recordInfo.
        this.recordInfo = recordInfo;
        boolean isVip = false;

        //Handle vip save
        boolean needsSave = true;
        // A paid song takes precedence, and saving is allowed if the song canPlay. Otherwise paid
        // record content is saveable when exceedsFreeLevel. For non-VIP content needsSave stays
        // true and the banner is hidden.
        if (recordItem.song.isPaid()) {
            isVip = true;
            needsSave = recordItem.song.canPlay();
        } else if (recordItem.isPaidContent()) {
            isVip = true;
            needsSave = recordItem.exceedsFreeLevel();
        }

        needsPurchase = false;
        if (isVip) {
            findViewById(R.id.preview_vip_save).setVisibility(View.VISIBLE);
            TextViewWithImages textView = findViewById(R.id.preview_vip_save);
            String text;

            // There are three outcomes: saving is allowed, and the free-save text shows freeLevel;
            // saving is not allowed and the record is not loaded, so a purchase is required; or it
            // is loaded, and the banner is hidden.
            if (needsSave) {
                text = String.format(getContext().getString(R.string.vip_song_free_save), recordItem.freeLevel);
            } else {
                if (!recordItem.isLoaded) {
                    needsPurchase = true;
                    // The price falls back to the song's price when the record's price is 0; for
                    // example, a record price of 0 and a song price of 30 shows 30.
                    text = String.format(getContext().getString(R.string.vip_song_buy_required), (int) (recordItem.price == 0 ? recordItem.song.price : recordItem.price));
                } else {
                    findViewById(R.id.preview_vip_save).setVisibility(View.GONE);
                    text = "";
                }
            }

            textView.setText(text);
        }
        else {
            findViewById(R.id.preview_vip_save).setVisibility(View.GONE);
        }

        findViewById(R.id.preview_frame).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPreview();
            }
        });

        setupAvatars();

        Button button = findViewById(R.id.button_save_record);
        // The choice between buying and uploading is read at tap time from needsPurchase, which is
        // set only in the constructor.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needsPurchase) {
                    purchaseSong();
                } else {
                    openUploadView();
                }
            }
        });
    }

    /**
     * Song type 2 with a featured user that passes isTypeTwo gets two avatars: the recorder goes
     * in avatar2 and the featured user in avatar1. Type 2 records that fail either test get the
     * single avatar, with the duet container also visible. Every other type shows the first image
     * URL from collectImageUrls.
     */
    void setupAvatars() {

        Record record = recordInfo.record;
        String avatarUrl;
        switch (record.song.type) {
            case 2:
                if (record.hasFeatUser() && record.isTypeTwo()) {
                    findViewById(R.id.avatar).setVisibility(View.GONE);
                    findViewById(R.id.avatarDuetContainer).setVisibility(View.VISIBLE);

                    ImageView avatar2View = findViewById(R.id.avatar2);
                    // With an empty avatar URL only the bundled default image is set and no
                    // network load starts.
                    if (AppHelper.isEmptyOrNull(record.recorder.getAvatar())) {
                        avatar2View.setImageResource(R.mipmap.defaultmp3_duet_1_ip6);
                    } else {
                        loadAvatar(record.recorder, avatar2View, R.mipmap.defaultmp3_duet_1_ip6);
                    }

                    ImageView avatar1View = findViewById(R.id.avatar1);
                    if (AppHelper.isEmptyOrNull(record.featUser.getAvatar())) {
                        avatar1View.setImageResource(R.mipmap.defaultmp3_duet_ip6);
                    } else {
                        // The default image is set first so the slot is filled while Glide loads
                        // the real avatar.
                        avatar1View.setImageResource(R.mipmap.defaultmp3_duet_ip6);
                        loadAvatar(record.featUser, avatar1View, R.mipmap.defaultmp3_duet_ip6);
                    }
                } else {
                    findViewById(R.id.avatar).setVisibility(View.VISIBLE);
                    findViewById(R.id.avatarDuetContainer).setVisibility(View.VISIBLE);

                    ImageView imgView = findViewById(R.id.avatar);
                    if (AppHelper.isEmptyOrNull(record.recorder.getAvatar())) {
                        imgView.setImageResource(R.mipmap.defaultmp3_ip6_feed);
                    } else {
                        imgView.setImageResource(R.mipmap.defaultmp3_ip6_feed);

                        loadAvatar(AppConfig.getCurrentProfile().user, imgView, R.mipmap.defaultmp3_ip6_feed);
                    }
                }
                break;

            default:
                Vector<String> itemImages = record.collectImageUrls();
                avatarUrl = null;

                ImageView imgView = findViewById(R.id.avatar);
                imgView.setVisibility(View.VISIBLE);

                // If there are no image URLs, or the first one is null, nothing is loaded and the
                // view keeps what the layout gives it.
                if (itemImages.size() > 0) {
                    avatarUrl = itemImages.firstElement();
                    if (avatarUrl != null) {
                        // The Glide cache signature is built from the sanitized URL, so each
                        // distinct URL gets its own cache entry.
                        Glide.with(BaseApplication.getInstance()).load(avatarUrl).apply(new RequestOptions().signature(new ObjectKey(AppHelper.sanitizeFileName(avatarUrl)))).into(imgView);
                    }
                }
                break;
        }
    }

    /**
     * Marks the record as selected, opens the player on it and closes the uploader activity; taps
     * during the animation are ignored.
     */
    void openPreview() {
        if (animating) {
            return;
        }

        recordInfo.selected = true;
        PlayerActivity.startWithItem(activity, recordInfo);
        activity.finish();
    }

    /**
     * The outcome arrives in a callback. Codes 1 and 2 show a toast and push the upload panel, 3
     * offers a dialog whose button 2 opens the diamond store, and any other code shows errorMsg in
     * an error toast.
     */
    void purchaseSong() {
        ServerApi2.requestAsset(activity, recordInfo.record, new ServerApi2.ResultCallback2() {
            @Override
            public void onResult(BaseModel model, int result, String errorMsg) {
                // 1: bought, 2: restored, 3: not enough diamonds
                if (result == 1 || result == 2) {

                    String msg;
                    if (result == 1) {
                        Record recordItem = recordInfo.record;
                        // Here the record price is used only when it is positive, otherwise the
                        // song price; for example, 0 and 30 yields 30 in the success message.
                        int price = (int) (recordItem.price > 0 ? recordItem.price : recordItem.song.price);
                        msg = String.format(activity.getString(R.string.vip_song_buy_success), price);
                    } else {
                        msg = activity.getString(R.string.vip_song_restored_ok);
                    }

                    ToastHelper.showSuccessToast(activity, msg);

                    RecordUploadView uploadView = new RecordUploadView(activity, recordInfo);
                    activity.pushView(uploadView);
                } else if (result == 3) {
                    AppHelper.showDialogOnUiThread(activity, "",
                            activity.getString(R.string.vip_song_not_enough_money_title),
                            activity.getString(R.string.cancel),
                            activity.getString(R.string.vip_song_not_enough_money_btn_earn_diamonds), new AppHelper.ButtonCallback() {
                                @Override
                                public void onButtonClick(int button) {
                                    if (button == 2) {
                                        Intent intent = new Intent(activity, PurchaseDiamondActivity.class);
                                        activity.startActivity(intent);
                                    }
                                }
                            });
                } else {
                    ToastHelper.showErrorToast(activity, errorMsg);
                }
            }
        });
    }

    /**
     * A logged-out user gets a dialog, and closing it asks the activity to pop this panel;
     * otherwise the record is marked selected and the upload panel is pushed on top of this one.
     */
    void openUploadView() {
        if (animating || purchasing) {
            return;
        }

        if (!AppConfig.getCurrentProfile().loggedIn) {
            DialogHelper.showDialogAsync(activity, "Error", "Please login first.", "Close", null, new DialogHelper.DialogButtonListener() {
                @Override
                public void onDialogResult(int value) {
                    activity.popView(GoodJobView.this);
                }
            });
            return;
        }

        this.recordInfo.selected = true;
        RecordUploadView uploadView = new RecordUploadView(activity, recordInfo);
        activity.pushView(uploadView);
    }

    /**
     * Loads the profile's thumbnail URL through the application-scoped Glide instance, with
     * defaultIcon shown as the placeholder while it loads.
     */
    void loadAvatar(UserProfile profile, ImageView imgView, int defaultIcon) {
        RequestOptions options = new RequestOptions().placeholder(defaultIcon);
        Glide.with(BaseApplication.getInstance()).load(profile.getAvatarThumb()).apply(options).into(imgView);
    }

    /**
     * Stores the flag under "has_preview" in the app's private preferences; apply() commits to
     * memory at once and writes to disk in the background.
     */
    void setHasPreview(boolean flag) {
        SharedPreferences prefs = activity.getSharedPreferences("com.tortefen.mykara.share", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("has_preview", flag);
        editor.apply();
    }

    /**
     * Returning 0 means the activity never replaces its menu resource for this panel, since it
     * only adopts positive ids.
     */
    @Override
    public int getOptionMenuResourceID() {
        return 0;
    }

    /**
     * Reporting every id as handled stops the activity from passing the menu selection on to its
     * superclass.
     */
    @Override
    public boolean onOptionItemSelected(int id) {
        return true;
    }
}
