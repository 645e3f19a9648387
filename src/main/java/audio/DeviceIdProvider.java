/*
 * Builds a readable device name and a small JSON record of the device from the Build fields; the
 * callback form runs its callback at once on the calling thread.
 */
package audio;

import android.content.Context;
import android.os.Build;

import app.json.SafeJsonObject;

/**
 * Names the device: manufacturer, model and OS version.
 */
public class DeviceIdProvider {

    public interface DeviceId {
        void onResult(String id);
    }

    /** Manufacturer and model, e.g. "samsung SM-A705F". */
    public static String getDeviceName() {
        String maker = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // The case-insensitive prefix test keeps the maker from appearing twice: maker "Xiaomi"
        // with model "xiaomi 12" gives "xiaomi 12", while "samsung" with "SM-A705F" gives "samsung
        // SM-A705F"; trim drops the space when the maker is empty.
        return model.toLowerCase().startsWith(maker.toLowerCase()) ? model : (maker + " " + model).trim();
    }

    public static void getDeviceName(Context context, DeviceId callback) {
        if (callback != null) callback.onResult(getDeviceName());
    }

    /** f = manufacturer, m = model, o = Android version. */
    public static SafeJsonObject getDeviceInfo() {
        SafeJsonObject info = new SafeJsonObject();
        // A null Build field is stored as an empty string.
        info.putSafe(Build.MANUFACTURER != null ? Build.MANUFACTURER : "", "f");
        info.putSafe(Build.MODEL != null ? Build.MODEL : "", "m");
        info.putSafe(Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "", "o");
        return info;
    }
}
