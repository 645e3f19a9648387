package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

/**
 * Network state checks, plus the show/hide view helpers some callers reach through this class.
 */
public class NetworkUtils {

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static void hide(View view) {
        if (view != null) view.setVisibility(View.GONE);
    }

    public static void show(View view) {
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    /** Puts the device's language back on the context's resources (texts follow the system locale). */
    public static void refreshLanguage(Context context) {
        if (context == null) {
            return;
        }
        android.content.res.Resources res = context.getResources();
        android.content.res.Configuration conf = new android.content.res.Configuration(res.getConfiguration());
        conf.setLocale(android.content.res.Resources.getSystem().getConfiguration().locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }
}
