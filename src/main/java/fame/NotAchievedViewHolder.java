/*
 * Draws an achievement cell and, for not-achieved rows, up to three progress bars and a guide
 * button. The static bindCell picks one of three looks in order: an animated effect when the item
 * has one, else an image from its URL, else styled text from its title or name;
 * SelfRequestViewHolder reuses it. The effect path waits on an asynchronous prepareEffect call and
 * uses a view tag to drop results that arrive after the view was rebound. bind then fills each
 * progress bar through bindProgress and wires the button to the shared listener.
 */
package fame;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.utils.LottieAnimationViewEx;

import app.callbacks.ValueCallback2;
import app.model2.Achievement;
import app.model2.Effect;
import app.model2.EffectManager;
import app.model2.ServerApi2;
import v9.AppConfig;
import app.util.ThemeHelper;
import app.util.ViewUtils;
import app.util2.AppHelper;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;

public class NotAchievedViewHolder extends RecyclerView.ViewHolder {
    View itemView;
    Achievement item;
    ValueCallback2 listener;

    public NotAchievedViewHolder(View itemView, ValueCallback2 listener) {
        super(itemView);

        this.itemView = itemView;
        this.listener = listener;
    }

    /**
     * requestedSize is a cap in dp on the drawn height; 0 or less means no cap. All three views
     * are hidden first so a recycled cell shows only the look chosen for this item.
     */
    public static void bindCell(Achievement item, View itemView, final int requestedSize) {
        final TextView text = itemView.findViewById(R.id.fameText);
        final ImageView image = itemView.findViewById(R.id.fameImage);
        final LottieAnimationViewEx lottie = itemView.findViewById(R.id.fameLottie);

        text.setVisibility(View.INVISIBLE);
        image.setVisibility(View.INVISIBLE);
        lottie.setVisibility(View.INVISIBLE);
        // Records which item the lottie view currently belongs to; the callback below compares
        // against it by reference.
        lottie.setTag(R.id.fameLottie, item);

        if (item.getEffect() != null) {
            Effect effect = item.getEffect();

            AppConfig.getCurrentProfile().client.prepareEffect(itemView.getContext(), effect,
                    new ServerApi2.StatusCallback() {
                        @Override
                        public void onResult(int returnCode, String message) {
                            try {
                                // The cell may have been rebound to another item before the effect
                                // was ready; in that case this result is ignored.
                                if (lottie.getTag(R.id.fameLottie) != item)
                                    return;
                                Effect eff = item.getEffect();
                                // Effects without a positive height are skipped, which also keeps
                                // the width division below from dividing by zero.
                                if (item.getEffect().height > 0) {
                                    int defaultHeight = 30;
                                    // Height starts at the item's height, or 30 dp when it has
                                    // none, is capped by requestedSize, then converted to pixels.
                                    int h = item.getHeight() > 0 ? item.getHeight() : defaultHeight;
                                    if (requestedSize > 0 && h > requestedSize)
                                        h = requestedSize;
                                    h = ViewUtils.dpToPx(h);
                                    // Width keeps the effect's aspect ratio in integer math.
                                    // Example: a 200 by 100 effect with h of 90 px gives w = 200 *
                                    // 90 / 100 = 180.
                                    int  w = eff.width * h / eff.height;

                                    lottie.setVisibility(View.VISIBLE);

                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lottie.getLayoutParams();
                                    params.width = w;
                                    params.height = h;
                                    lottie.setLayoutParams(params);

                                    EffectManager.playEffect(itemView.getContext(), eff,
                                            lottie, EffectManager.isAboveAndroid7());
                                }
                            } catch (Throwable ex) {
                                // Any failure while sizing or playing is only printed; the lottie
                                // view stays hidden if the failure came before it was shown.
                                ex.printStackTrace();
                            }
                        }
                    });
        } else if (!AppHelper.isEmptyOrNull(item.getImageUrl())) {
            String url = item.getImageUrl();

            image.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();

            params.width = FrameLayout.LayoutParams.WRAP_CONTENT;

            // Unlike the effect path there is no 30 dp default here; the item's height is used as
            // is, capped by requestedSize.
            int h = item.getHeight();
            if (requestedSize > 0 && h > requestedSize)
                h = requestedSize;

            params.height = ViewUtils.dpToPx(h);
            params.gravity = Gravity.LEFT;
            image.setLayoutParams(params);

            // Glide treats Integer.MIN_VALUE as the original size, so with dontTransform the image
            // loads unscaled and uncropped and the wrap-content width follows it.
            RequestOptions options = new RequestOptions().dontTransform().override(Integer.MIN_VALUE, Integer.MIN_VALUE);
            Glide.with(itemView.getContext()).load(url).apply(options).into(image);
        } else {
            text.setVisibility(View.VISIBLE);

            // A parsed colour of 0 counts as none set. When set, the text gets a 5 dp rounded
            // background with 5 dp side padding.
            if (item.parseTitleBgColor() != 0) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(ViewUtils.dpToPx(5));
                drawable.setColor(item.parseTitleBgColor());

                text.setBackground(drawable);
                text.setPadding(ViewUtils.dpToPx(5), 0, ViewUtils.dpToPx(5), 0);
            } else {
                // Both resets are needed because a recycled view may still carry the previous
                // item's drawable and padding.
                text.setBackgroundResource(0);
                text.setBackgroundColor(0);

                text.setPadding(0, 0, 0, 0);
            }

            if (item.parseTitleColor() != 0) {
                text.setTextColor(item.parseTitleColor());
            } else {
                // use default theme color
                int defaultColor = ThemeHelper.getActionBarColor(itemView.getContext());
                // Text colour 0 likewise counts as unset and falls back to the theme's action bar
                // colour.
                text.setTextColor(defaultColor);
            }

            // If both title and name are empty, the text is cleared.
            if (AppHelper.isEmptyOrNull(item.getTitle())) {
                // last resort
                if (!AppHelper.isEmptyOrNull(item.getName()))
                    text.setText(item.getName());
                else
                    text.setText("");
            } else {
                text.setText(item.getTitle());
            }

        }
    }

    public void bind(Achievement achievement) {
        // Kept in a field so the click listener below reads the row bound most recently.
        item = achievement;

        bindCell(achievement, itemView, 0);

        // Special achievements show no progress bars at all.
        if (item.special)
        {
            // hide bar 1,2,3
            itemView.findViewById(R.id.progress1).setVisibility(View.GONE);
            itemView.findViewById(R.id.progress2).setVisibility(View.GONE);
            itemView.findViewById(R.id.progress3).setVisibility(View.GONE);
        } else {
            // A bar is shown only when its threshold is positive and its name is non-empty; the
            // rest are set to GONE so a recycled cell loses bars left by its previous item.
            boolean[] bars = {false, false, false};
            // bar1
            if (item.threshold1 > 0 && item.threshold1Name != null && item.threshold1Name.length() > 0) {
                bindProgress(R.id.fameProgressText1, R.id.fameProgress1, R.id.fameThreshold1,
                        item.progress1, item.threshold1);
                bars[0] = true;
            }

            // bar2
            if (item.threshold2 > 0 && item.threshold2Name != null && item.threshold2Name.length() > 0) {
                bindProgress(R.id.fameProgressText2, R.id.fameProgress2, R.id.fameThreshold2,
                        item.progress2, item.threshold2);
                bars[1] = true;
            }

            // bar3
            if (item.threshold3 > 0 && item.threshold3Name != null && item.threshold3Name.length() > 0) {
                bindProgress(R.id.fameProgressText3, R.id.fameProgress3, R.id.fameThreshold3,
                        item.progress3, item.threshold3);
                bars[2] = true;
            }

            // set visible/invisible
            itemView.findViewById(R.id.progress1).setVisibility(bars[0] ? View.VISIBLE : View.GONE);
            itemView.findViewById(R.id.progress2).setVisibility(bars[1] ? View.VISIBLE : View.GONE);
            itemView.findViewById(R.id.progress3).setVisibility(bars[2] ? View.VISIBLE : View.GONE);
        }

        // button
        itemView.findViewById(R.id.btnGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 102 tells the listener the guide was asked for on this achievement.
                listener.onValue(102, item);
            }
        });
    }

    /**
     * Values are shown as whole numbers and the bar as a percent of threshold. Example: progress
     * 250 of threshold 1000 sets 25. Progress above threshold gives more than 100, which
     * ProgressBar clamps to its max. Callers here pass only positive thresholds.
     */
    void bindProgress(int idProgressText, int idProgress, int idThreshold, float progress, float threshold) {
        TextView progressText = itemView.findViewById(idProgressText);
        ProgressBar progressBar = itemView.findViewById(idProgress);
        TextView thresholdText = itemView.findViewById(idThreshold);

        progressText.setText(AppHelper.formatNumber((long) progress, 0));
        progressBar.setMax(100);
        progressBar.setProgress((int) (progress * 100.0f / threshold));
        thresholdText.setText(AppHelper.formatNumber((long) threshold, 0));
    }
}
