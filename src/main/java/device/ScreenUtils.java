package device;

import android.content.res.Resources;

/**
 * Size of the device's screen in pixels.
 */
public class ScreenUtils {

    public static int screenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
