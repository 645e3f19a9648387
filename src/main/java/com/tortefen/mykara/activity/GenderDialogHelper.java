/*
 * Shows a non-cancelable gender picker, but only when the current profile has no gender set and
 * fewer than 2000 exps. Tapping either image restyles both choices and stores the pick in the
 * session config under "Gender": 2 for the boy image, 1 for the girl image. Next stays disabled
 * until a pick is made. Next then reads that value back, dismisses the dialog through the view's
 * tag, and saves the gender to the user and the local config file before calling the activity's
 * submitSpecialMessage.
 */
package com.tortefen.mykara.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.R;
import com.tortefen.mykara.utils.LottieAnimationViewEx;

import app.system.AppUtils;

import app.util.ToastHelper;
import app.util.ViewUtils;

import app.model2.Effect;
import app.model2.EffectManager;

import v9.AppConfig;

import app.avatar2.AvatarBinder;

public class GenderDialogHelper {
    public static void showGenderDialog(final MainActivity activity) {
        // Both checks return before anything is inflated, so no dialog and no state change happen
        // for users who already have a gender or have 2000 or more exps.
        if (AppConfig.getCurrentProfile().user.isGenderSet()) {
            return;
        }
        if (AppConfig.getCurrentProfile().user.exps >= 2000) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_forceupdate_hv, null);
        AvatarBinder.Companion.bindAvatarFrameSafe(activity, AppConfig.getCurrentProfile().user, false, dialogView.findViewById(R.id.avatar_frame2));

        // The effect is only played if the manager finds it; otherwise the dialog shows without
        // the animation.
        long effectId = 393L;
        Effect effect = EffectManager.getInstance().findEffectById(effectId);
        if (effect != null) {
            LottieAnimationViewEx effectView = dialogView.findViewById(R.id.effect_anim);
            EffectManager.playEffect(activity, effect, effectView, false);
        }

        View.OnClickListener boyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) dialogView.findViewById(R.id.tvGenreBoy)).setTextColor(AppUtils.getActionBarColor(activity));
                ((TextView) dialogView.findViewById(R.id.tvGenreGirl)).setTextColor(Color.BLACK);
                TextView btnNext = dialogView.findViewById(R.id.btnNext);
                btnNext.setTextColor(AppUtils.getActionBarColor(activity));
                btnNext.setEnabled(true);
                ((ImageView) dialogView.findViewById(R.id.imgGenreBoy)).setImageResource(R.drawable.genre_boy);
                ((ImageView) dialogView.findViewById(R.id.imgGenreGirl)).setImageResource(R.drawable.genre_girl_disable);
                View boyFrame = dialogView.findViewById(R.id.genreBoyFrame);
                // The radius is 48dp converted to pixels. The eight floats are x and y radii for
                // the four corners, and the null inset arguments give a filled rounded rectangle.
                float radius = ViewUtils.dpToPx(48);
                float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius };
                ShapeDrawable shapeDrawableBoy = new ShapeDrawable(new RoundRectShape(radii, null, null));
                shapeDrawableBoy.getPaint().setColor(AppUtils.getActionBarColor(activity));
                boyFrame.setBackground(shapeDrawableBoy);

                View girlFrame = dialogView.findViewById(R.id.genreGirlFrame);
                ShapeDrawable shapeDrawableGirl = new ShapeDrawable(new RoundRectShape(radii, null, null));
                // The ARGB alpha is 0x20 of 0xFF, so the unselected frame is only about 12.5%
                // opaque.
                shapeDrawableGirl.getPaint().setColor(0x20000031);
                girlFrame.setBackground(shapeDrawableGirl);

                // This write is what Next reads back. Tapping the other image later simply
                // overwrites it, so the last tap wins.
                AppConfig.getSessionConfig().putInt(2, "Gender");
            }
        };
        View.OnClickListener girlListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) dialogView.findViewById(R.id.tvGenreBoy)).setTextColor(Color.BLACK);
                ((TextView) dialogView.findViewById(R.id.tvGenreGirl)).setTextColor(AppUtils.getActionBarColor(activity));
                TextView btnNext = dialogView.findViewById(R.id.btnNext);
                btnNext.setTextColor(AppUtils.getActionBarColor(activity));
                btnNext.setEnabled(true);
                ((ImageView) dialogView.findViewById(R.id.imgGenreBoy)).setImageResource(R.drawable.genre_boy_disable);
                ((ImageView) dialogView.findViewById(R.id.imgGenreGirl)).setImageResource(R.drawable.genre_girl);
                View boyFrame = dialogView.findViewById(R.id.genreBoyFrame);
                float radius = ViewUtils.dpToPx(48);
                float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius };
                ShapeDrawable shapeDrawableBoy = new ShapeDrawable(new RoundRectShape(radii, null, null));
                shapeDrawableBoy.getPaint().setColor(0x20000031);
                boyFrame.setBackground(shapeDrawableBoy);

                View girlFrame = dialogView.findViewById(R.id.genreGirlFrame);
                ShapeDrawable shapeDrawableGirl = new ShapeDrawable(new RoundRectShape(radii, null, null));
                shapeDrawableGirl.getPaint().setColor(AppUtils.getActionBarColor(activity));
                girlFrame.setBackground(shapeDrawableGirl);

                // Mirror of the boy listener with the colors and images swapped. It stores 1
                // instead of 2.
                AppConfig.getSessionConfig().putInt(1, "Gender");
            }
        };

        dialogView.findViewById(R.id.imgGenreBoy).setOnClickListener(boyListener);
        dialogView.findViewById(R.id.imgGenreGirl).setOnClickListener(girlListener);

        // Next becomes enabled only inside one of the image listeners, so it cannot be pressed
        // before a choice.
        dialogView.findViewById(R.id.btnNext).setEnabled(false);
        // Set as soon as the dialog is built, whether or not a gender is chosen afterwards.
        AppConfig.getCurrentProfile().user.pendingRefresh = true;
        new BaseActivity.BackPressHandler() {
            @Override
            public boolean consumeBack() {
                return true;
            }
        };

        dialogView.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only 1 or 2 are written by the image listeners. A value of 0 is treated as no
                // choice: a toast is shown and the dialog stays open.
                int gender = AppConfig.getSessionConfig().readInt("Gender");
                if (gender == 0) {
                    ToastHelper.showSuccessToast(activity, activity.getString(R.string.genre_not_selected));
                    return;
                }
                ((AlertDialog)(dialogView.getTag())).dismiss();
                AppConfig.getCurrentProfile().user.setGender(gender);
                // Gender is persisted twice, on the in-memory user and in the local config, and
                // the file save makes the local copy survive restarts.
                AppConfig.getLocalConfig().putInt(gender, "Gender");
                AppConfig.saveLocalConfigFile();
                activity.submitSpecialMessage();
            }
        });
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity, R.style.ReportDialogTheme);
        builder.setView(dialogView);

        // With cancel disabled, back and outside taps do not close the dialog, so a valid Next
        // press is the only way out in this code.
        builder.setCancelable(false);
        Dialog dialog = builder.create();

        dialogView.setTag(dialog);

        dialog.show();
    }

}
