/*
 * Builds the Lottie view for an EffectLoadCallback after a short delay, when its group had no
 * width at first. If the group is still unmeasured, the view falls back to CENTER_CROP instead of
 * axis scaling. It then shows the effect through EffectManager.showEffect and reports code 2 with
 * the view, or only prints any exception.
 */
package app.model2;

import android.widget.ImageView;

import com.tortefen.mykara.utils.LottieAnimationViewEx;

class RetryLayoutRunnable implements Runnable {

    final EffectLoadCallback owner;

    RetryLayoutRunnable(EffectLoadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        try {
            final LottieAnimationViewEx view = new LottieAnimationViewEx(owner.group.getContext());
            owner.group.addView(view);

            // Uses the same scale rule as EffectLoadCallback: the group's aspect ratio divided by
            // the effect's size ratio, applied on the axis whose factor is larger.
            if (owner.group.getWidth() > 0) {

                float w = (float) (owner.group.getWidth() * owner.effect.getSize().y) / (owner.effect.getSize().x * owner.group.getHeight());
                float h = (float) (owner.group.getHeight() * owner.effect.getSize().x) / (owner.effect.getSize().y * owner.group.getWidth());

                if (w > h) {
                    view.setScaleX(w);
                } else {
                    view.setScaleY(h);
                }
            } else {
                // There is no second retry: an unmeasured group still gets the view, cropped to
                // fill.
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            EffectManager.showEffect(owner.effect, view, owner.repeat);
            owner.callback.onSuccess(2, view);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }
}
