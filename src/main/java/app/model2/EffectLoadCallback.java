/*
 * Receives the result of EffectManager.prepareEffect and turns a ready effect into views inside
 * the given group. A grouped effect is handed to a ComboEffectPlayer. A single effect gets a
 * LottieAnimationViewEx, scaled to the group's shape, and is passed to EffectManager.showEffect.
 * If the group has not been laid out yet, one RetryLayoutRunnable is posted to build the view a
 * little later. The caller's ResultCallback always receives a code: 0 with null on failure, 1 with
 * the player, or 2 with the view.
 */
package app.model2;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.tortefen.mykara.utils.LottieAnimationViewEx;

import app.liveroom.ui.ComboEffectPlayer;

class EffectLoadCallback implements Api.StatusCallback {

    final ViewGroup group;
    final Effect effect;
    final Api.ResultCallback callback;
    final boolean repeat;

    EffectLoadCallback(ViewGroup group, Effect effect, Api.ResultCallback callback, boolean repeat) {
        this.group = group;
        this.effect = effect;
        this.callback = callback;
        this.repeat = repeat;
    }

    @Override
    public void onResult(int result, String extra) {

        // Only stateActive means the effect's files are ready; any other status hides the group
        // and reports 0.
        if (result == ApiPaths.stateActive) {

            // Views from an earlier run are removed first, so the group never shows two effects at
            // once.
            group.removeAllViews();

            if (effect.isGroup) {

                group.setVisibility(View.VISIBLE);
                group.removeAllViews();


                ComboEffectPlayer player = new ComboEffectPlayer();

                // isGroup and children were set by prepareEffect before it reported stateActive,
                // so the player can walk the child effects.
                player.play(effect, group, -1);
                callback.onSuccess(1, player);

            } else {

                // A zero width means the group has not been measured, and the scale below would
                // divide by it. new Handler() binds to the calling thread's looper, so this path
                // must run on a thread that has one.
                if (group.getWidth() == 0) {
                    // layout not done yet, retry shortly
                    android.os.Handler handler = new android.os.Handler();

                    handler.postDelayed(new RetryLayoutRunnable(this), 20);
                    return;
                }

                final LottieAnimationViewEx view = new LottieAnimationViewEx(group.getContext());
                group.setVisibility(View.VISIBLE);
                group.addView(view);

                // w is the group's width-to-height ratio divided by the effect's size x-to-y
                // ratio, and h is its reciprocal, so w*h is 1 and the factor above 1 is applied on
                // one axis. Example: group 1080x1920 and size 720x720 give w = 0.5625 and h ≈
                // 1.78, so scaleY is 1.78.
                float w = (float) (group.getWidth() * effect.getSize().y) / (effect.getSize().x * group.getHeight());
                float h = (float) (group.getHeight() * effect.getSize().x) / (effect.getSize().y * group.getWidth());

                if (w > h) {
                    view.setScaleX(w);
                } else {
                    view.setScaleY(h);
                }

                EffectManager.showEffect(effect, view, repeat);
                // Code 2 tells the caller that the extra is the Lottie view. Code 1 carries the
                // combo player, and code 0 carries null.
                callback.onSuccess(2, view);
            }

        } else {
            group.setVisibility(View.INVISIBLE);
            callback.onSuccess(0, null);
        }
    }
}
