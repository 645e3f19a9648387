/*
 * Shows a modal picker with two image choices that stores a gender value and reports the outcome
 * through a StatusCallback. Tapping either image restyles both halves (label colour, icon, rounded
 * frame fill), enables Next and writes 2 or 1 under "Gender" in the session config. On a nonzero
 * session value, Next dismisses, copies the value onto the current profile's user and into the
 * local config, saves the local config file and reports status 1. Cancel dismisses and reports
 * status 0. The listeners reach the AlertDialog through the inflated view's tag, which is set
 * before the dialog is shown.
 */
package app.membership;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.R;

import app.callbacks.StatusCallback;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

/**
 * Holds the host activity and the callback. The activity supplies the builder context, the action
 * bar colour and strings. The callback receives 0 on cancel or 1 after a saved pick.
 */
public class GenreDialog {
    Activity activity;
    StatusCallback callback;

    public GenreDialog(Activity activity, StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Builds and shows a new dialog on each call. The two pick listeners mirror each other, with
     * the highlight colours, icons and stored values swapped.
     */
    public void show() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Inflated with no parent because the builder supplies the container (setView below).
        final View dialog = LayoutInflater.from(activity).inflate(R.layout.hv_select_genre_view, null);

        OnClickListener listenerBoy = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) dialog.findViewById(R.id.tvGenreBoy)).setTextColor(AppUtils.getActionBarColor(activity));
                ((TextView) dialog.findViewById(R.id.tvGenreGirl)).setTextColor(Color.BLACK);

                final TextView btnNext = dialog.findViewById(R.id.btnNext);

                // Next starts disabled (see below); either pick enables it.
                btnNext.setBackgroundResource(R.drawable.button_bg_common_normal15_fill_prim);
                btnNext.setEnabled(true);

                ((ImageView) dialog.findViewById(R.id.imgGenreBoy)).setImageResource(R.drawable.genre_boy);
                ((ImageView) dialog.findViewById(R.id.imgGenreGirl)).setImageResource(R.drawable.genre_girl_disable);
                View boyFrame = dialog.findViewById(R.id.genreBoyFrame);
                // The eight radii are x/y pairs for the four corners, so every corner gets the
                // same 48 dp rounding. The null inset and inner radii make RoundRectShape draw a
                // filled shape.
                float radius = ViewUtils.dpToPx(48);
                final ShapeDrawable boyBackground = new ShapeDrawable(new RoundRectShape(
                        new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
                // The picked side's frame takes the action bar colour, and the other side takes
                // the fixed fill colour set at 64.
                boyBackground.getPaint().setColor(AppUtils.getActionBarColor(activity));
                boyFrame.setBackground(boyBackground);

                View girlFrame = dialog.findViewById(R.id.genreGirlFrame);
                ShapeDrawable girlBackground = new ShapeDrawable(new RoundRectShape(
                        new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
                girlBackground.getPaint().setColor(0x20000031);
                girlFrame.setBackground(girlBackground);

                // The value written here is what Next reads. Next treats 0 as no pick.
                AppConfig.getSessionConfig().putInt(2, "Gender");
            }
        };

        OnClickListener listenerGirl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) dialog.findViewById(R.id.tvGenreBoy)).setTextColor(Color.BLACK);
                ((TextView) dialog.findViewById(R.id.tvGenreGirl)).setTextColor(AppUtils.getActionBarColor(activity));

                final TextView btnNext = dialog.findViewById(R.id.btnNext);

                btnNext.setBackgroundResource(R.drawable.button_bg_common_normal15_fill_prim);
                btnNext.setEnabled(true);

                ((ImageView) dialog.findViewById(R.id.imgGenreBoy)).setImageResource(R.drawable.genre_boy_disable);
                ((ImageView) dialog.findViewById(R.id.imgGenreGirl)).setImageResource(R.drawable.genre_girl);
                View boyFrame = dialog.findViewById(R.id.genreBoyFrame);
                float radius = ViewUtils.dpToPx(48);
                final ShapeDrawable boyBackground = new ShapeDrawable(new RoundRectShape(
                        new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
                boyBackground.getPaint().setColor(0x20000031);
                boyFrame.setBackground(boyBackground);

                View girlFrame = dialog.findViewById(R.id.genreGirlFrame);
                ShapeDrawable girlBackground = new ShapeDrawable(new RoundRectShape(
                        new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
                girlBackground.getPaint().setColor(AppUtils.getActionBarColor(activity));
                girlFrame.setBackground(girlBackground);

                // This mirrors the boy listener: the girl side is highlighted and 1 is stored
                // instead of 2.
                AppConfig.getSessionConfig().putInt(1, "Gender");
            }
        };

        dialog.findViewById(R.id.imgGenreBoy).setOnClickListener(listenerBoy);
        dialog.findViewById(R.id.imgGenreGirl).setOnClickListener(listenerGirl);
        // Next stays disabled until one of the images is tapped, so it cannot be pressed before a
        // choice is made in this dialog. The zero check inside Next is a second guard.
        dialog.findViewById(R.id.btnNext).setEnabled(false);
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) dialog.getTag()).dismiss();
                // Status 0 tells the caller nothing was saved. A session value written by an
                // earlier tap in this dialog is left in place.
                callback.onStatus(0, null);
            }
        });
        dialog.findViewById(R.id.btnNext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int gender = AppConfig.getSessionConfig().readInt("Gender");
                if (gender == 0) {
                    // This runs only when the session value is 0, and the dialog stays open.
                    ToastHelper.showSuccessToast(activity, activity.getString(R.string.genre_not_selected));
                } else {
                    ((AlertDialog) dialog.getTag()).dismiss();
                    // The order is: profile user first, then the local config, then
                    // saveLocalConfigFile to persist it, and status 1 last. This way the caller is
                    // notified only after the value has been written.
                    AppConfig.getCurrentProfile().user.setGender(gender);
                    AppConfig.getLocalConfig().putInt(gender, "Gender");
                    AppConfig.saveLocalConfigFile();
                    callback.onStatus(1, null);
                }
            }
        });

        builder.setView(dialog);

        Dialog alert = builder.create();
        // The tag is set before show, so Cancel and Next can fetch the AlertDialog from the view
        // they were attached to.
        dialog.setTag(alert);

        alert.show();
    }
}
