/*
 * Maps the stored skin index, 0 to 6, to an activity theme style and an action bar color, and
 * switches skins by saving the new index through AppPreferences and restarting the activity. Any
 * index outside 0 to 6 falls back to skin 3 in both mappings, so the theme and the action bar
 * color stay in step. applyTheme only takes effect if it runs before the activity inflates its
 * views.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tortefen.mykara.R;

public class ThemeHelper {

    /**
     * Saves the index first so the new instance reads it in applyTheme. That instance is started
     * from a fresh Intent for the same class, so extras of the current intent are not carried
     * over, and finish removes the old instance.
     */
    public static void recreateWithTheme(Activity activity, int skin) {
        AppPreferences.setTheme(skin, activity);
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    public static int getColor(int id, Context context) {
        return androidx.core.content.ContextCompat.getColor(context, id);
    }

    public static int getActionBarColor(Context context) {

        switch (AppPreferences.getTheme(context)) {
            case 0:
                return context.getResources().getColor(R.color.color_actionbar_color0);
            case 1:
                return context.getResources().getColor(R.color.color_actionbar_color1);
            case 2:
                return context.getResources().getColor(R.color.color_actionbar_color2);
            case 3:
                return context.getResources().getColor(R.color.color_actionbar_color3);
            case 4:
                return context.getResources().getColor(R.color.color_actionbar_color4);
            case 5:
                return context.getResources().getColor(R.color.color_actionbar_color5);
            case 6:
                return context.getResources().getColor(R.color.color_actionbar_color6);
        }
        // Reached for any index outside 0 to 6, matching the default branch of applyTheme.
        return context.getResources().getColor(R.color.color_actionbar_color3);
    }

    public static void applyTheme(Activity activity) {
        switch (AppPreferences.getTheme(activity)) {
            case 0:
                activity.setTheme(R.style.AppTheme0);
                break;
            case 1:
                activity.setTheme(R.style.AppTheme1);
                break;
            case 2:
                activity.setTheme(R.style.AppTheme2);
                break;
            case 3:
                activity.setTheme(R.style.AppTheme3);
                break;
            case 4:
                activity.setTheme(R.style.AppTheme4);
                break;
            case 5:
                activity.setTheme(R.style.AppTheme5);
                break;
            case 6:
                activity.setTheme(R.style.AppTheme6);
                break;
            default:
                activity.setTheme(R.style.AppTheme3);
                break;
        }
    }
}
