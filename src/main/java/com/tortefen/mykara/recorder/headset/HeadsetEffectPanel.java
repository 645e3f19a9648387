/*
 * Builds a horizontal strip of effect thumbnails and, above it, shows either the chosen effect's
 * animated preview or the recording's avatar frames. The first thumbnail means "no effect" and has
 * no tag; each later one carries its Effect as the view tag. A click reports an id to the
 * EffectSelectListener, moves the highlight frame and calls showEffect. showEffect owns
 * effectAnimation, so at most one preview view is attached at a time. updateAvatars re-selects the
 * avatar views on every call but binds accounts only on its first call.
 */
package com.tortefen.mykara.recorder.headset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.utils.LottieAnimationViewEx;

import java.util.ArrayList;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;

import app.avatar2.AvatarBinder;
import app.model2.Effect;
import app.model2.EffectManager;
import app.model2.Record;
import v9.AppConfig;

public class HeadsetEffectPanel {
    /**
     * Sent to the listener in place of an effect id when the user answers yes in the upload-avatar
     * dialog.
     */
    public static int noAvatarId = -1;
    /**
     * Reported when the untagged "no effect" thumbnail is clicked.
     */
    public static int defaultEffectId = 0;

    public interface EffectSelectListener {
        void onEffectSelected(long id);
    }

    Context context;
    View rootView;
    Record session;
    FrameLayout playbackEffectLayout;
    LottieAnimationViewEx effectAnimation;
    AvatarImage avatarFirst;
    AvatarImage avatarSecond;
    /**
     * Thumbnail whose highlight frame is visible; it starts as the "no effect" thumbnail.
     */
    View selectedView;


    ArrayList<Effect> effects;
    EffectSelectListener listener;

    public HeadsetEffectPanel(Record session, ArrayList<Effect> effects, View root, Context c, EffectSelectListener listener) {
        rootView = root;
        context = c;
        this.effects = effects;
        this.listener = listener;
        this.session = session;
        // A null tag marks the "no effect" thumbnail. If the current profile has no photos, the
        // click only opens the upload dialog and returns early, so neither the listener's effect
        // nor the highlight changes.
        View.OnClickListener thumbClicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null) {
                    listener.onEffectSelected(defaultEffectId);
                    showEffect(null);
                } else {
                    if (AppConfig.getCurrentProfile().user.getPhotos().size() == 0) {
                        showUploadAvatarDialog();
                        return;
                    }
                    Effect effect = (Effect) v.getTag();
                    listener.onEffectSelected(effect.getId());
                    showEffect(effect);
                }
                // The old highlight is hidden before the new one is shown, so clicking the
                // selected thumbnail again leaves it highlighted.
                if (selectedView != null) {
                    selectedView.findViewById(R.id.imgHilightFrame).setVisibility(View.INVISIBLE);
                }
                selectedView = v;
                v.findViewById(R.id.imgHilightFrame).setVisibility(View.VISIBLE);
            }
        };

        playbackEffectLayout = (FrameLayout) rootView.findViewById(R.id.playbackEffect);
        ViewGroup list = (LinearLayout) rootView.findViewById(R.id.listEffects);
        if (effects == null || effects.size() == 0) {
            playbackEffectLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.listEffects).setVisibility(View.GONE);
            rootView.findViewById(R.id.thumbsScroll).setVisibility(View.GONE);
        } else {
            // The "no effect" entry is added first and starts highlighted; it has no tag, which is
            // how the click handler recognises it.
            View no = LayoutInflater.from(context).inflate(R.layout.headset_effect_thumb, null);
            no.findViewById(R.id.imgNoEffect).setVisibility(View.VISIBLE);
            no.findViewById(R.id.thumbEffectDemo).setVisibility(View.GONE);
            no.findViewById(R.id.imgHilightFrame).setVisibility(View.VISIBLE);
            no.setOnClickListener(thumbClicker);
            list.addView(no);
            selectedView = no;


            for (int i = 0; i < effects.size(); i++) {
                Effect effect = effects.get(i);
                View view = LayoutInflater.from(context).inflate(R.layout.headset_effect_thumb, null);
                view.findViewById(R.id.imgNoEffect).setVisibility(View.GONE);
                view.findViewById(R.id.thumbEffectDemo).setVisibility(View.VISIBLE);
                view.findViewById(R.id.imgHilightFrame).setVisibility(View.INVISIBLE);
                // The tag carries the Effect that the click handler casts back and reports.
                view.setTag(effect);
                view.setOnClickListener(thumbClicker);
                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setText(effect.name);
                ImageView effectImg = (ImageView) view.findViewById(R.id.thumbEffectDemo);
                Glide.with(context).load(effect.thumbnailSv).apply(new RequestOptions()).into(effectImg);
                list.addView(view);
            }

        }
        // Reports 0, the default id, and clears the preview, so the panel starts in the "no
        // effect" state whether or not any effects were given.
        listener.onEffectSelected(0);
        showEffect(null);
    }

    /**
     * For null, tears down any running animation, hides the effect layer and guide, and shows the
     * avatars. Otherwise it starts a new Lottie preview, square at the root's width, and swaps it
     * in for the old one.
     */
    void showEffect(Effect effect) {
        View avatarLayout = rootView.findViewById(R.id.playbackAvatars);
        if (effect == null) {

            if (effectAnimation != null) {
                effectAnimation.cancelAnimation();
                playbackEffectLayout.removeView(effectAnimation);
                effectAnimation = null;
            }


            playbackEffectLayout.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.guideView).setVisibility(View.GONE);
            avatarLayout.setVisibility(View.VISIBLE);
            updateAvatars();
        } else {
            rootView.findViewById(R.id.guideView).setVisibility(View.VISIBLE);
            LottieAnimationViewEx effectPreview = new LottieAnimationViewEx(context);
            FrameLayout.LayoutParams lpp = new FrameLayout.LayoutParams(rootView.getWidth(), rootView.getWidth());
            effectPreview.setLayoutParams(lpp);
            EffectManager.getInstance().playEffect(context, effect.demo, effectPreview, true);

            // The new view is prepared before the old one is detached, and cancelAnimation() is called on the
            // old one before removal.
            if (effectAnimation != null) {
                effectAnimation.cancelAnimation();
                playbackEffectLayout.removeView(effectAnimation);
                effectAnimation = null;
            }


            playbackEffectLayout.setVisibility(View.VISIBLE);
            playbackEffectLayout.addView(effectPreview);
            effectAnimation = effectPreview;
            avatarLayout.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * init is read before avatarFirst is reassigned. The first call both picks the views and binds
     * accounts; later calls only toggle the single or duet frame and look the views up again. A
     * type6 of 0 uses the single frame; any other value uses the duet frame with two avatars.
     */
    void updateAvatars() {
        View avatarLayout = rootView.findViewById(R.id.playbackAvatars);
        boolean init = avatarFirst == null;

        if (session.type6 == 0) {
            avatarLayout.findViewById(R.id.frame_avatar_1).setVisibility(View.VISIBLE);
            avatarLayout.findViewById(R.id.frame_avatar_2).setVisibility(View.INVISIBLE);
            avatarFirst = (AvatarImage) avatarLayout.findViewById(R.id.frame_avatar_1).findViewById(R.id.avatar);

        } else {
            avatarLayout.findViewById(R.id.frame_avatar_1).setVisibility(View.INVISIBLE);
            avatarLayout.findViewById(R.id.frame_avatar_2).setVisibility(View.VISIBLE);
            avatarFirst = (AvatarImage) avatarLayout.findViewById(R.id.frame_avatar_2).findViewById(R.id.avatar1);
            avatarSecond = (AvatarImage) avatarLayout.findViewById(R.id.frame_avatar_2).findViewById(R.id.avatar2);
            session.isTypeOne();
        }
        if (!init) return;

        int[] attrs = {R.attr.avatar_me_larger};
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        typedArray.getDrawable(0);
        typedArray.recycle();

        // In a type-two session the featured user goes in the first slot and the recorder in the
        // second. Otherwise the recorder goes first and the second slot gets a frame with no
        // account.
        if (session.isTypeTwo()) {
            avatarFirst.bindAccount(session.featUser, false);
            avatarFirst.loadAvatar();
            session.featUser.getExpLevel();

            avatarSecond.bindAccount(session.recorder, false);
            avatarSecond.loadAvatar();
            session.recorder.getExpLevel();
        } else {
            avatarFirst.bindAccount(session.recorder, false);
            avatarFirst.loadAvatar();

            AvatarBinder.Companion.applyAvatarFrame(context, null, null, false, false, avatarSecond);
            AppConfig.getCurrentProfile().user.getExpLevel();

        }

    }

    /**
     * "No" only closes the dialog. "Yes" reports noAvatarId, and the thumbnail highlight stays
     * where it was.
     */
    void showUploadAvatarDialog() {
        new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(R.string.need_upload_avatar)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onEffectSelected(noAvatarId);
                            }
                        }
                )
                .show();
    }
}
