/*
 * Loads font files from the app's assets by base name and caches the result per name, under a lock
 * on the cache so concurrent callers share one load.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceLoader {
    private static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    public static Typeface loadTypeface(Context context, String name) {
        synchronized (TypefaceLoader.typefaceCache) {
            // Cuts the name just before the first "ttf" or "otf", dropping the dot too, so
            // "Roboto.ttf" becomes "Roboto"; a name starting with those letters is left as is.
            if (name.indexOf("ttf") > 0) {
                name = name.substring(0, name.indexOf("ttf") - 1);
            }
            if (name.indexOf("otf") > 0) {
                name = name.substring(0, name.indexOf("otf") - 1);
            }
            if (!TypefaceLoader.typefaceCache.containsKey(name)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), name + ".ttf");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The .ttf asset is tried first, then .otf; a missing asset makes createFromAsset
                // throw, which is caught.
                if (typeface == null) {
                    try {
                        typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), name + ".otf");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // A name that loaded neither way is cached as null, so later calls return null
                // without trying the assets again.
                TypefaceLoader.typefaceCache.put(name, typeface);
            }
            return TypefaceLoader.typefaceCache.get(name);
        }
    }
}
