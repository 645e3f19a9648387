/*
 * Shows a user's level progress. The bar covers only the experience between the current and next
 * level thresholds from AppConfig, with labels for both levels and the raw total. After the first
 * layout pass the experience label is moved over the bar's fill point. A separate line shows the
 * bonus multiplier with a countdown, but only while the UserRanks bonus window is open and its
 * factor is above one.
 */
package app.asset;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;

import app.model2.UserProfile;
import app.model2.UserRanks;
import v9.AppConfig;

public class LevelProgressHolder {
    private View rootView;
    public ProgressBar progressBar;
    public TextView nextLevelText,currentLevelText,expText,factorExpText;
    public RelativeLayout expLayout,earnExpLayout;

    public LevelProgressHolder(View rootView)
    {
        this.rootView = rootView;
        progressBar = rootView.findViewById(R.id.progressBar);
        currentLevelText = rootView.findViewById(R.id.tv_current_level);
        nextLevelText = rootView.findViewById(R.id.tv_next_level);
        expLayout = rootView.findViewById(R.id.exp_tv_layout);
        expText = rootView.findViewById(R.id.tv_exp);
        earnExpLayout = rootView.findViewById(R.id.earn_exp_layout);
        factorExpText = rootView.findViewById(R.id.tv_factor_exp);
    }
    public void bind(final LevelState state, final UserProfile user) {
        int level = AppConfig.findLevelByExps(user.exps);
        int nextLevel = level + 1;
        int exps = AppConfig.getULevelExps(level);
        int nextExps = AppConfig.getULevelExps(nextLevel);
        // Progress is measured from the current level's threshold. With thresholds 100 and 250 and
        // 175 exps, max is 150 and progress is 75, so the bar is half full.
        progressBar.setMax(nextExps - exps);
        progressBar.setProgress(user.exps - exps);

        currentLevelText.setText(rootView.getContext().getResources().getString(R.string.level) + " " + level);
        nextLevelText.setText(rootView.getContext().getResources().getString(R.string.level) + " " + nextLevel);
        expText.setText(user.exps + "/" + nextExps);

        // Widths are zero before layout, so positioning waits for the first global layout, and the
        // listener removes itself so it runs once per bind.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int progressBarWidth = progressBar.getWidth();

                // Centre the exp label over the current progress position
                int progressBarLeft = (int) progressBar.getX();
                // For example, a bar at x 20 that is 400 px wide, with progress 75 of 150, gives
                // 220, so a 60 px label starts at 190.
                int progressBarX = (int) (progressBarLeft + (double) progressBarWidth * progressBar.getProgress() / progressBar.getMax());
                float expLayoutX = progressBarX - (expLayout.getWidth() / 2);
                expLayout.setX(expLayoutX);
                // A label near the start of the bar would get a negative x, so it is clamped to
                // the left edge.
                if (expLayout.getX() < 0) {
                    expLayout.setX(0);
                }
            }
        });
        // The bonus end time is compared with the clock in whole seconds, so a positive result is
        // the number of seconds left.
        long bonusTimeLeft = (UserRanks.getInstance().getBonusTime() - System.currentTimeMillis() / 1000L);


        if (bonusTimeLeft > 0) {
            float timeLeftInDays = bonusTimeLeft / 86400.0F;
            double bonusFactor = UserRanks.getInstance().getFactor(user);
            if (bonusFactor > 1) {

                String msg;
                // The unit depends on the time left. 90000 s is about 1.04 days and shows as 2
                // days, rounded up. 5400 s shows as 1.5 hours. 1800 s shows as 30 minutes, also
                // rounded up.
                if (timeLeftInDays >= 1.0F) msg=String.format(rootView.getContext().getString(R.string.day_to_x_exp), (int) Math.ceil((double) timeLeftInDays), bonusFactor);
                else {
                    float timeLeftInHours = bonusTimeLeft / 3600.0F;
                    if (timeLeftInHours >= 1.0F)
                        msg=String.format(rootView.getContext().getString(R.string.day_to_x_exp_hours), timeLeftInHours, bonusFactor);
                    else
                        msg=String.format(rootView.getContext().getString(R.string.day_to_x_exp_mins), (int) Math.ceil((double) (bonusTimeLeft / 60.0F)), bonusFactor);
                }
                factorExpText.setVisibility(View.VISIBLE);
                factorExpText.setText(msg);
            }
            else factorExpText.setVisibility(View.GONE);
        } else factorExpText.setVisibility(View.GONE);

    }


}
