package startup;

import android.content.Context;

import androidx.multidex.MultiDex;

/**
 * Start-up hook the Application calls from attachBaseContext, before onCreate: makes sure the
 * secondary dex files are installed for the base context (a no-op where the VM loads them itself).
 */
public final class StartupHelper {
    private StartupHelper() {
    }

    public static void install(Context base) {
        MultiDex.install(base);
    }
}
