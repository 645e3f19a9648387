/*
 * Static helpers for screen size and dp-to-pixel conversion. Screen sizes read display metrics
 * cached from MainActivity on first use.
 */
package audio;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.tortefen.mykara.activity.MainActivity;

public class DisplayUtils {

    private static DisplayMetrics metrics;

    public static float getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static float getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static DisplayMetrics getDisplayMetrics() {
        if (metrics == null) {
            metrics = MainActivity.getInstance().getResources()
                    .getDisplayMetrics();
        }
        return metrics;
    }

    /**
     * Uses the system density and truncates: 10 dp at density 2.75 gives 27.5, returned as 27.
     */
    public static int dpToPx(float value) {
        return (int) (value * Resources.getSystem().getDisplayMetrics().density);
    }
}
