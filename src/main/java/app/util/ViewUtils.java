/*
 * Gathers Android view helpers. They cover typed wrappers around findViewById, dp and px
 * conversion from the system display density, and drawable lookup by resource id, by asset path,
 * or by a name turned into a resource name. They also render a view into a bitmap, measure the
 * screen and status bar, and map a VIP level to a border drawable id. No method keeps state.
 * textView, imageView and getBitmapFromView delegate to other helpers here, so changing those
 * targets changes them too.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.tortefen.mykara.R;

public class ViewUtils {

    /**
     * Lower-cases the name, turns slashes into underscores and drops the last extension, so
     * Gifts/Rose.PNG becomes gifts_rose. A dot at index 0 is kept, because only a position above 0
     * counts as an extension.
     */
    public static String toResourceName(String name) {
        String resource = name.toLowerCase().replace("/", "_");
        if (resource.lastIndexOf(".") > 0) {
            resource = resource.substring(0, resource.lastIndexOf("."));
        }
        return resource;
    }

    /**
     * Uses the system density rather than a context's density, and truncates the result. At
     * density 2.625, 10 dp gives 26.25 and returns 26.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Uses the same truncation as dpToPx. 26 px at density 2.625 gives about 9.9 and returns 9, so
     * a round trip can lose one unit.
     */
    public static int pxToDp(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp / density);
    }

    public static RecyclerView findRecyclerView(View view, int id) {
        return view.findViewById(id);
    }

    /**
     * Sizes the bitmap from the layout params, so both width and height must be positive pixel
     * values. MATCH_PARENT and WRAP_CONTENT are negative, and createBitmap throws on them. The
     * background, or white when none is set, is painted before the view itself.
     */
    public static Bitmap viewToBitmap(View view) {
        Bitmap returnedBitmap = Bitmap.
                createBitmap(view.getLayoutParams().width,
                        view.getLayoutParams().height,
                        Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        // Lays the view out at the requested size so that a view never attached to a window still
        // has bounds before draw.
        view.layout(0, 0, view.getLayoutParams().width, view.getLayoutParams().height);
        view.draw(canvas);
        return returnedBitmap;
    }

    public static SwipeRefreshLayout findSwipeRefreshLayout(View view, int id) {
        return  view.findViewById(id);
    }

    public static void setBackgroundById(Context context, int resource_id, View view) {
        view.setBackground(getDrawableById(context, resource_id));
    }

    public static Drawable getDrawableById(Context context, int id) {
        return androidx.core.content.ContextCompat.getDrawable(context, id);
    }

    /**
     * Applies the same normalization as toResourceName, then looks the result up among this
     * package's drawables. A name with no match gives identifier 0, for which getDrawable throws
     * Resources.NotFoundException.
     */
    public static Drawable getDrawableByName(Context context, String name) {
        String resource = name.toLowerCase().replace("/", "_");
        if (resource.lastIndexOf(".") > 0) {
            resource = resource.substring(0, resource.lastIndexOf("."));
        }
        return context.getResources().getDrawable(context.getResources().
                getIdentifier(resource, "drawable", context.getPackageName()));
    }

    public static Drawable getPopupDrawableByName(Context context, String name) {
        String resource = name.toLowerCase().replace("/", "_");
        if (resource.lastIndexOf(".") > 0) {
            resource = resource.substring(0, resource.lastIndexOf("."));
        }
        // Looks up the popup variant: the normalized name plus a _popup suffix, so Gifts/Rose.png
        // resolves to gifts_rose_popup.
        resource += "_popup";
        return context.getResources().getDrawable(context.getResources().
                getIdentifier(resource, "drawable", context.getPackageName()));
    }

    /**
     * Reads from assets, prefixing Images/ unless the path already starts with Images. Any
     * failure, such as a missing file, is printed and returns null. A stream that cannot be
     * decoded yields a drawable around a null bitmap.
     */
    public static Drawable loadAssetImage(Context context, String file_path) {
        try {
            if (!file_path.startsWith("Images")) {
                file_path = "Images/" + file_path;
            }
            try (InputStream in = context.getAssets().open(file_path)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public static TextView findTextView(View view, int id) {
        return view.findViewById(id);
    }

    /**
     * The fragment must currently have a view, between onCreateView and onDestroyView. Otherwise
     * getView returns null and this throws.
     */
    public static TextView findTextViewInFragment(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    // Other names of view.findViewById / findTextView / findImageView used by callers.
    public static View findView(View view, int id) {
        return view.findViewById(id);
    }

    public static View findViewById(View view, int id) {
        return view.findViewById(id);
    }

    public static View view(View view, int id) {
        return view.findViewById(id);
    }

    public static TextView textView(View view, int id) {
        return findTextView(view, id);
    }

    public static ImageView imageView(View view, int id) {
        return findImageView(view, id);
    }

    public static Bitmap getBitmapFromView(View view) {
        return viewToBitmap(view);
    }

    public static View findViewInFragment(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    public static ImageView findImageView(View view, int id) {
        return view.findViewById(id);
    }

    public static ViewPager findViewPager(View view, int id) {
        return view.findViewById(id);
    }

    public static EditText findEditText(View view, int id) {
        return  view.findViewById(id);
    }

    public static CheckBox findCheckBox(View view, int id) {
        return  view.findViewById(id);
    }

    public static ViewGroup findViewGroup(View view, int id) {
        return  view.findViewById(id);
    }

    /**
     * Returns the full display size in pixels, including the areas taken by system bars.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        return screenSize;
    }

    /**
     * Reads the platform status_bar_height dimension when it exists. Otherwise it estimates 24 dp
     * on Android M and later, or 25 dp before, rounded up; 24 dp at density 2.75 gives 66 px.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        int helper  = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25);


        return (int) Math.ceil(helper * resources.getDisplayMetrics().density);
    }

    // size 1 selects the regular border, any other value the small one
    public static int getVipBorderDrawable(int vip_level, int size) {
        // Buckets the level in steps of five. Up to 5, including zero and negatives, is 1; 6 to 10
        // is 2; 11 to 15 is 3; 16 to 20 is 4; above 20 is 5. For example, level 12 with size 1
        // returns the vip3 border.
        int level = 0;
        if (vip_level <= 5) {
            level = 1;
        } else if (vip_level > 5 && vip_level <= 10) {
            level = 2;
        } else if (vip_level > 10 && vip_level <= 15) {
            level = 3;
        } else if (vip_level > 15 && vip_level <= 20) {
            level = 4;
        } else {
            level = 5;
        }
        if (size == 1) {
            switch (level) {
                case 1:
                    return R.drawable.bg_border_circle_vip1;
                case 2:
                    return R.drawable.bg_border_circle_vip2;
                case 3:
                    return R.drawable.bg_border_circle_vip3;
                case 4:
                    return R.drawable.bg_border_circle_vip4;
                case 5:
                    return R.drawable.bg_border_circle_vip5;
            }
        } else {
            switch (level) {
                case 1:
                    return R.drawable.bg_border_circle_vip1_small;
                case 2:
                    return R.drawable.bg_border_circle_vip2_small;
                case 3:
                    return R.drawable.bg_border_circle_vip3_small;
                case 4:
                    return R.drawable.bg_border_circle_vip4_small;
                case 5:
                    return R.drawable.bg_border_circle_vip5_small;
            }
        }
        return R.drawable.bg_border_circle_vip0;
    }
}
