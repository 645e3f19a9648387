/*
 * Static helpers that decode a Bitmap from a file and read typed values out of a plist
 * NSDictionary, turning most failures into defaults rather than exceptions.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util2.DataReader;
import app.util2.FileUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

public class ImageUtils {
    public static Bitmap loadBitmap(String filePath) {
        // Any Throwable from reading or decoding is printed and null is returned; BitmapFactory
        // also returns null for bytes it cannot decode, so callers must check for null.
        try {
            DataReader data = FileUtils.readFile(filePath);
            return BitmapFactory.decodeByteArray(data.getBytes(), 0, data.getLength());
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getInt(NSDictionary config, String key) {
        try {
            // A missing key yields 0, and a value that is not an NSNumber fails the cast, which is
            // swallowed and also yields 0.
            NSNumber value = (NSNumber) config.get(key);
            if (value != null) {
                return value.intValue();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static float getFloat(NSDictionary config, String key, float baseValue) {
        try {
            NSNumber value = (NSNumber) config.get(key);
            // A missing key gives 0.0f, not baseValue; baseValue is returned only when reading
            // throws, for example when the value is not an NSNumber.
            return value != null ? value.floatValue() : 0.0f;
        } catch (Exception e) {
            return baseValue;
        }
    }

    public static String getString(NSDictionary config, String key) {
        String str = "";
        try {
            NSObject value = config.get(key);
            if (value instanceof NSString) {
                str = ((NSString) value).getContent();
            } else if (value instanceof NSNumber) {
                // Numbers are truncated to int before becoming text, so 2.7 gives "2"; any other
                // value type leaves the result empty.
                str = str + ((NSNumber) value).intValue();
            }
            return str.trim();
        } catch (Throwable th) {
            return str;
        }
    }
}
