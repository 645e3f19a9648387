/*
 * Static helpers for an Android app: slicing paths and file names, lenient number and date parsing
 * and formatting, image decoding and scaling, dialogs and keyboard control, AES decryption of
 * Base64 content, and bit packing of colors and dates. Many methods catch failures themselves and
 * fall back to 0, "", null or the input, so callers get a value instead of an exception. Date
 * codes built by currentDateCode use the same byte layout as the color packers, and toJulianDay
 * unpacks them through the channel getters. State shared across calls includes a lazily created
 * Random and a public StringBuffer that the UTF-8 decoder may reuse.
 */
package app.util2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import v9.AppConfig;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.activity.MainActivity;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppHelper {
    /**
     * Callback for buildAndShowDialog, which passes 1 for the positive button, 2 for the negative
     * one and -1 when the dialog is dismissed.
     */
    public interface ButtonCallback {
        public void onButtonClick(int button);
    }

    /**
     * Only the image header is read, because inJustDecodeBounds stops decoding before pixels are
     * allocated. Width goes to imageSize[0] and height to imageSize[1], so the array needs at
     * least two slots. Any exception is swallowed and leaves the array as it was.
     */
    public static void readImageSize(String filePath, int[] imageSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            imageSize[1] = options.outHeight;//height
            imageSize[0] = options.outWidth;//width
        } catch (Throwable e) {
        }
    }

    /**
     * With a null view the token comes from the activity's focused view. If the context is not an
     * Activity, nothing happens; if nothing has focus, the exception thrown inside the try is
     * swallowed.
     */
    public static void hideKeyboard(Context context, View view) {
        try {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                        0);
            } else if (context instanceof Activity) {
                inputManager.hideSoftInputFromWindow(((Activity) context)
                                .getWindow().getCurrentFocus().getWindowToken(),
                        0);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Decimal text of the identity hash, which ignores any overridden hashCode; null gives "".
     */
    public static String identityString(Object p) {
        if (p == null) return "";
        int v = System.identityHashCode(p);
        String str = "" + v;
        return str;
    }

    /**
     * Starts from "in background" and clears it only when a foreground-importance process lists
     * this package. Any exception in the query leaves it true. Even when in the foreground, the
     * result is still true if MainActivity has no current instance.
     */
    public static boolean isAppInBackground() {
        Context applicationContext = BaseApplication.getInstance();
        boolean isInBackground = true;
        try {
            ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(applicationContext.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (isInBackground) {
            return true;
        }
        return MainActivity.getInstance() == null;
    }

    /**
     * Works as an existence probe: getApplicationInfo throws NameNotFoundException for an unknown
     * name, which maps to false.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packagename,0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Both values are in seconds. Zero or negative values are never past, so 0 gives false, while
     * one second before now gives true.
     */
    public static boolean isPastTimestamp(long timestampInSeconds) {
        if (timestampInSeconds > 0 && timestampInSeconds < System.currentTimeMillis() / 1000) {
            return true;
        }
        return false;
    }

    /**
     * Checks the fixed list in array order and returns true at the first installed package.
     */
    public static boolean isFacebookInstalled(Context context) {
        String[] packageNames = new String[] {
            "com.facebook.orca",
            "com.facebook.katana",
            "com.example.facebook",
            "com.facebook.android"
        };
        for (String packageName : packageNames) {
            boolean installed = isPackageInstalled(context, packageName);
            if (installed) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A thread with no Looper gets null from myLooper, so the result is false there; isMainThread
     * compares threads instead and needs no Looper.
     */
    public static boolean isMainLooper() {
        Looper mainLooper = Looper.getMainLooper();
        Looper curLooper = Looper.myLooper();
        return curLooper == mainLooper;
    }

    /**
     * Also treats the literal text "null" in any letter case as empty, e.g. "NULL" gives true, so
     * a serialized null counts as missing.
     */
    public static boolean isEmptyOrNull(String s) {
        return s == null || s.length()==0 || s.equalsIgnoreCase("null");
    }

    /** Debug log line of the app. */
    public static void log(String message) {
        Log.d("AppHelper", message);
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Path must be non-null. After one trailing slash is dropped, the last segment is taken, e.g.
     * "music/song.mp3/" gives "song.mp3". Split discards trailing empty strings, so "" and "/"
     * both give "".
     */
    public static String getFileNameFromPath(String path)  {
        path = stripTrailingSlash(path);
        String[] arr = path.split("[/]");
        if (arr.length > 0) {
            path = arr[arr.length-1];
        }
        return path;
    }

    /**
     * Returns null when the folder is null or empty, when the file can't be read, or when decoding
     * fails. Only the first getLength() bytes of the reader's array are decoded.
     */
    public static Bitmap decodeCachedBitmap(String folderPath, String name) {
        try {
            if (folderPath!=null && folderPath.length()!=0) {
                DataReader reader = FileUtils.readFile(folderPath, name);
                if (reader != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(reader.getBytes(), 0, reader.getLength());
                    return bmp;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins every segment except the last with "/", e.g. "/a/b/" is stripped, split into ["", "a",
     * "b"] and gives "/a". A single segment such as "a" gives "". Input must be non-null, since
     * split is called on the stripped value.
     */
    public static String getParentFolderPath(String folderPath) {
        folderPath = stripTrailingSlash(folderPath);
        String[] arr = folderPath.split("[/]");
        if (arr.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<arr.length-1; i++) {
                if (i != 0) {
                    sb.append("/");
                }
                sb.append(arr[i]);
            }
            return sb.toString();
        }
        return folderPath;
    }

    /**
     * Shared by all callers and created on first use in randomInt.
     */
    static Random random;
    /**
     * max must be positive, because Random.nextInt throws otherwise; the result lies in 0..max-1.
     */
    public static int randomInt(int max) {
        if(random == null) random = new Random();
        return random.nextInt(max);
    }

    public static String removeDiacritics(String str) {
        try {
            // NFD splits an accented letter into its base letter plus combining marks, and the
            // pattern then removes the marks, e.g. "Việt" gives "Viet".
            String deAccented = Normalizer.normalize(str, Normalizer.Form.NFD);
            Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
            String removed = pattern.matcher(deAccented).replaceAll("");
            // Lowercase đ has no NFD decomposition, so it is mapped by hand; uppercase Đ is left
            // as is.
            String regex0 = removed.replace("đ", "d");
            return regex0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * The whole file is decoded at full size first. Scale factors are computed per axis, so the
     * aspect ratio is not kept, e.g. 400x200 to 100x100 gives 0.25 and 0.5. Throws if the file
     * can't be decoded, because bitmap is then null.
     */
    public static Bitmap scaleBitmapFile(final String path, int newWidth, int newHeight) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // Create matrix for matrix manipulation
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        // The source bitmap is released here, so callers get only the resized copy.
        bitmap.recycle();
        return resized;
    }

    /**
     * Encodes at JPEG quality 90 in memory, prepares the output path, then writes all the bytes.
     * Any failure, including an unreadable input file, is printed and swallowed.
     */
    public static void scaleAndSaveJpeg(final String inputPath, final String outputPath, int newWidth, int newHeight) {
        try {
            Bitmap resized = scaleBitmapFile(inputPath, newWidth, newHeight);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
            FileUtils.prepareFile(outputPath);
            byte[] data = out.toByteArray();
            FileUtils.writeFile(data,0, data.length, outputPath);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * On the main thread the dialog is built at once, and any exception reaches the caller. From
     * another thread it is posted through runOnUiThread, and exceptions there are swallowed. The
     * false argument leaves outside touches able to cancel the dialog.
     */
    public static void showDialogOnUiThread(final Activity activity,final String title,final String msg, final String button1,final String button2,final ButtonCallback callb) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            buildAndShowDialog(activity, title, msg, button1, button2,callb,false);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        buildAndShowDialog(activity, title, msg, button1, button2, callb,false);
                    }catch (Throwable e){
                    }
                }
            });
        }
    }

    /**
     * Despite its name, keepOnTouchOutside set to true stops outside touches from cancelling the
     * dialog. AlertDialog buttons dismiss the dialog after their click, so the callback sees the
     * button code (1 or 2) followed by -1 from the dismiss listener.
     */
    static AlertDialog buildAndShowDialog(Context activity, String title, String msg,String button1,String button2, final ButtonCallback callb,boolean keepOnTouchOutside){
        AlertDialog.Builder b = (title != null) ?
                new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg) :
                new AlertDialog.Builder(activity)
                .setMessage(msg)
        ;

        AlertDialog dlg = b.create();
        dlg.setButton(DialogInterface.BUTTON_POSITIVE,button1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (callb != null) {
                    callb.onButtonClick(1);
                }
            }
        });

        // Without button2, only the positive button is shown.
        if(button2 !=null)
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE,button2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (callb != null) {
                    callb.onButtonClick(2);
                }
            }
        });

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callb != null) {
                    callb.onButtonClick(-1);
                }
            }
        });

        if(keepOnTouchOutside) {
            dlg.setCanceledOnTouchOutside(false);
        }
        dlg.show();
        return dlg;
    }

    /**
     * Strips one trailing slash, then cuts at the last slash after index 0, e.g. "/a/b/" gives
     * "/a". The loop stops before index 0, so "/a" and "a" come back unchanged; null and "" are
     * returned as is.
     */
    public static String getParentDirectory(String path) {
        if (path == null) return path;
        if (path.length() < 1) return path;
        if (path.charAt(path.length()-1) == '/') {
            StringBuffer sb = new StringBuffer(path);
            sb.deleteCharAt(sb.length()-1);
            path = sb.toString();
        }
        for (int i=path.length()-1; i>0; --i) {
            if (path.charAt(i) == '/') {
                return path.substring(0, i);
            }
        }
        return path;
    }

    /**
     * Removes at most one slash, so "a//" becomes "a/".
     */
    public static String stripTrailingSlash(String path) {
        if (path == null) return path;
        if (path.length() < 1) return path;
        if (path.charAt(path.length()-1) == '/') {
            StringBuffer sb = new StringBuffer(path);
            sb.deleteCharAt(sb.length()-1);
            path = sb.toString();
        }
        return path;
    }

    /**
     * Each of these three parsers returns 0 for null, blank or malformed text, so a result of 0
     * can't be told apart from a failed parse.
     */
    public static float parseFloatSafe(String str) {
        float v=0;
        try {
            v = Float.parseFloat(str);
        } catch (Throwable e) {
        }
        return v;
    }

    /**
     * Out-of-range text such as "3000000000" also fails here and gives 0.
     */
    public static int parseIntSafe(String str) {
        int v=0;
        try {
            v = Integer.parseInt(str);
        } catch (Throwable e) {
        }
        return v;
    }

    public static long parseLongSafe(String str) {
        long v=0;
        try {
            v = Long.parseLong(str);
        } catch (Throwable e) {
        }
        return v;
    }

    /**
     * Sums each char weighted by its position plus one per char, e.g. "ab" gives (1+97*1)+(1+98*2)
     * = 295. Null and "" both give 0, and long strings wrap on int overflow.
     */
    public static int hashString(String s) {
        if (s == null) return 0;
        int h=0;
        for (int i=0; i<s.length(); ++i) h += 1 + s.charAt(i)*(i+1);
        return h;
    }

    /**
     * ts is in milliseconds, unlike formatUnixTimeGmt, which takes seconds. Each call builds its
     * own SimpleDateFormat, so no formatter state is shared between threads.
     */
    public static String formatDateGmt(long ts) {
        try{
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.format(new Date(ts));
        }catch (Throwable e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Formats milliseconds as a day-first date in the device's default time zone.
     */
    public static String formatDateLocal(long ts) {
        try{
            DateFormat sdf = new SimpleDateFormat(
                    "dd-MM-yyyy");
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(new Date(ts));
        }catch (Throwable e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Seconds are multiplied by 1000 before formatting, e.g. 0 gives "1970-01-01 00:00:00".
     */
    public static String formatUnixTimeGmt(long timeInSeconds) {
        try{
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.format(new Date(timeInSeconds * 1000));
        }catch (Throwable e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Seconds since the epoch; integer division drops the milliseconds.
     */
    public static long currentUnixTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.getTime();
        return calendar.getTimeInMillis()/1000;
    }
    
    /**
     * BigInteger with signum 1 keeps the digest positive, and %032x zero-pads it to 32 hex digits,
     * so a hash that starts with zero bytes still has full length. If MD5 is unavailable, the
     * input itself is returned.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(), 0, s.length());
            return String.format("%1$032x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Both GMT parsers read "yyyy-MM-dd HH:mm:ss" and return epoch seconds, e.g. "1970-01-01
     * 00:01:40" gives 100. Null or unparsable text gives 0.
     */
    public static long parseGmtDateToUnix(String dateStr) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(dateStr).getTime() /1000;
        } catch (Throwable e) {
        }
        return 0;
    }

    public static long parseGmtDateToSeconds(String dateStr) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(dateStr).getTime()/1000;
        } catch (Throwable e) {
        }
        return 0;
    }

    /**
     * Logs an error under a fixed tag; logErrorWithTag lets the caller choose the tag.
     */
    static public void logError(String s) {
        Log.e("MyKara",s);
    }

    static public void logErrorWithTag(String tag, String s) {
        Log.e(tag,s);
    }

    /**
     * resolveRefs set to true follows attribute references to the final value. An attribute
     * missing from the theme leaves data at its default of 0.
     */
    public static int resolveThemeColor(Context context, int res) {
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(res, typedValue, true);
        return typedValue.data;
    }

    /**
     * Null gives "". When a dot appears after index 0, the text after the last dot becomes the
     * extension and the other pieces are joined with "_" prefixes, e.g. "my.photo.jpg" gives
     * "_my_photo.jpg". A name that starts with a dot is kept whole with no extension. Only the
     * last 25 chars of the name and the last 10 of the extension are kept.
     */
    public static String sanitizeFileName(String fileName) {
        if (fileName == null) return "";
        fileName = fileName.replace('%', '_');
        int pos = fileName.indexOf(".");
        String file, ext = "";
        if (pos > 0) {
            String[] arr = fileName.split("[.]");
            ext = arr[arr.length-1];
            file = "";
            for (int i=0; i<arr.length-1; i++) {
                file += "_" + arr[i];
            }
        } else {
            file = fileName;
        }
        // '/' and ':' become '_', so the name holds no path separator.
        file = file.replace('/', '_').replace(':', '_').replace(':', '_');
        if (ext.length() > 10) {
            ext = ext.substring(ext.length()-10);
        }
        if (file.length() > 25) {
            file = file.substring(file.length()-25);
        }
        if (ext.length()>0) {
            file += ("." + ext);
        }
        return file;
    }

    public static int getColorCompat(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * Decodes bytes from index from up to index to, in sequences of up to six bytes. Each code is
     * built from the lead byte's payload bits plus 6 bits per continuation byte. Null data or an
     * empty range gives "". Example: C3 A9 gives c = 195 and c1 = 169, so (195-192)*64 + (169-128)
     * = 233, which is 'é'.
     */
    public static String decodeModifiedUtf8(final byte[] data, int from, int to) {
        if (data == null) return "";
        if (to-from <= 0) {
            return "";
        }
        int i = from;
        // The shared buffer is reused only when to is below half its current length; otherwise a
        // fresh buffer is made. Either way the buffer is cleared before any append.
        StringBuffer result = sharedBuffer;
        if (to < sharedBuffer.length()/2) {
        } else {
            result = new StringBuffer();
        }
        result.setLength(0);
        while(i < to) {
            int c = data[i];
            // Java bytes are signed, so adding 256 maps e.g. -61 to 195 before the range tests;
            // each continuation byte gets the same adjustment.
            if(c < 0) {
                c += 256;
            }
            if(c <= 0x7f) {
                result.append((char) c);
            } else {
                // A lead byte in 0x80–0xBF or 0xFE–0xFF matches no branch, so code stays 0 and a
                // NUL char is appended for it.
                int c1 = 0;
                int c2 = 0;
                int c3 = 0;
                int c4 = 0;
                int code = 0;

                if(c >= 0xC0 && c <= 0xdf) {
                    c1 = data[i+1];
                    if(c1 < 0) {
                        c1 += 256;
                    }
                    int t1= (c - 192) * 64;
                    int t2 = c1 - 128;
                    code = t1+ t2;
                    ++i;
                } else if(c >= 0xE0 && c <= 0xEF) {
                    c1 = data[i+1];
                    if(c1 < 0) {
                        c1 += 256;
                    }
                    c2 = data[i+2];
                    if(c2 < 0) {
                        c2 += 256;
                    }
                    int t1= (c - 224) * 64 * 64;
                    int t2 = (c1 - 128) * 64;
                    int t3 = c2 - 128;
                    code = t1+ t2 + t3 + 0;
                    i += 2;
                } else if(c >= 0xF0 && c <= 0xF7) {
                    c1 = data[i+1];
                    if(c1 < 0) {
                        c1 += 256;
                    }
                    c2 = data[i+2];
                    if(c2 < 0) {
                        c2 += 256;
                    }
                    c3 = data[i+3];
                    if(c3 < 0) {
                        c3 += 256;
                    }
                    int t1 = (c - 240) * 64 * 64 * 64;
                    int t2 = (c1 - 128) * 64 * 64;
                    int t3 = (c2 - 128) * 64;
                    int t4 = c3 - 128;
                    code = t1+ t2 + t3 + t4 + 0;
                    i += 3;
                } else if(c >= 0xF8 && c <= 0xFB) {
                    c1 = data[i+1];
                    if(c1 < 0) {
                        c1 += 256;
                    }
                    c2 = data[i+2];
                    if(c2 < 0) {
                        c2 += 256;
                    }
                    c3 = data[i+3];
                    if(c3 < 0) {
                        c3 += 256;
                    }
                    c4 = data[i+4];
                    if(c4 < 0) {
                        c4 += 256;
                    }
                    int t1= (c - 248) * 64 * 64 * 64 * 64;
                    int t2= (c1 - 128) * 64 * 64 * 64;
                    int t3= (c2 - 128) * 64 * 64;
                    int t4 = (c3 - 128) * 64;
                    int t5 = c4 - 128;
                    code = t1+ t2 + t3 + t4 + t5 + 0;
                    i += 4;
                } else if(c >= 0xFC && c <= 0xFD) {
                    c1 = data[i+1];
                    if(c1 < 0) {
                        c1 += 256;
                    }
                    c2 = data[i+2];
                    if(c2 < 0) {
                        c2 += 256;
                    }
                    c3 = data[i+3];
                    if(c3 < 0) {
                        c3 += 256;
                    }
                    c4 = data[i+4];
                    if(c4 < 0) {
                        c4 += 256;
                    }
                    int c5 = data[i+5];
                    if(c5 < 0) {
                        c5 += 256;
                    }
                    int t1 = (c - 252) * 64 * 64 * 64 * 64 * 64;
                    int t2 = (c1 - 128) * 64 * 64 * 64 * 64;
                    int t3 = (c2 - 128) * 64 * 64 * 64;
                    int t4 = (c3 - 128) * 64 * 64;
                    int t5 = (c4 - 128) * 64;
                    int t6 = (c5 - 128);
                    code = t1+ t2 + t3 + t4 + t5+t6 + 0;
                    i += 5;
                }
                // Appending as a single char keeps only the low 16 bits of code.
                result.append((char) code);
            }
            // Together with the per-branch increment, this moves past the whole sequence, e.g. 2
            // bytes in total for a lead byte in 0xC0–0xDF.
            ++i;
        }
        return result.toString();
    }

    /**
     * Now, any past time and zero all give true; only a strictly later second gives false.
     */
    public static boolean isTimestampNotFuture(long timestampInSeconds) {
        if (timestampInSeconds > System.currentTimeMillis()/1000) {
            return false;
        }
        return true;
    }

    // The date is packed as (year << 16) | (month << 8) | day
    public static long toJulianDay(int yyyymmdd) {
        // getRedChannel shifts without masking, so the whole year survives the unpacking.
        long y = getRedChannel(yyyymmdd);
        long m = getGreenChannel(yyyymmdd);
        long d = getBlueChannel(yyyymmdd);

        // Moves March to 0 and February to 11. January and February (10 and 11) then count in the
        // previous year, through shiftedMonth / 10.
        long shiftedMonth = (m + 9) % 12;
        long shiftedYear = y - shiftedMonth / 10;
        // (shiftedMonth*306+5)/10 gives the days from March to the start of the month. Example:
        // 2024-02-29 has shiftedMonth 11 and shiftedYear 2023, so 738395+505-20+5+337+28 = 739250,
        // and 2024-03-01 gives 739251, one day later.
        return 365 * shiftedYear + shiftedYear / 4 - shiftedYear / 100 + shiftedYear / 400
                + (shiftedMonth * 306 + 5) / 10 + (d - 1);
    }

    /**
     * The input is returned unchanged on failure, e.g. a malformed "%" escape. '+' decodes to a
     * space.
     */
    public static String urlDecode(String url) {
        try {
            return URLDecoder.decode(url, StandardCharsets.UTF_8.name());
        } catch (Throwable e) {
        }
        return url;
    }

    /**
     * Fewer than 4 bytes gives "". Data that fails the prefix check, or whose UTF-8 conversion
     * fails, falls through to Base64 decoding and AES-CBC decryption. Any decryption error, e.g. a
     * wrong password that breaks the padding, gives "".
     */
    public static String decryptContent(final byte[] data, int from, int len, final String pwd) {
        if (len < 4) return "";
        // Content starting with "<?x" is plain XML and is returned as is
        if (data[from] == '<' && data[from+1] == '?' && data[from+2] == 'x') {
            try {
                return new String(data, from, len, "utf-8");
            } catch (Throwable ee) {
                ee.printStackTrace();
            }
        }
        // Password bytes are copied into a 32-byte key, cut off if longer and zero-filled if
        // shorter, so every password gives a 256-bit AES key; e.g. a 5-byte password is followed
        // by 27 zeros.
        byte[] pwd1 = pwd.getBytes();
        byte[] pwd2 = new byte[32];
        for (int i=0; i<32; ++i) {
            if (i < pwd1.length) {
                pwd2[i] = pwd1[i];
            } else {
                pwd2[i] = 0;
            }
        }
        // Base64 decoding runs outside the try, so malformed Base64 throws to the caller instead
        // of giving "".
        byte[] b2 = Base64.decode(data, from, len, Base64.DEFAULT);
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            final int blockSize = cipher.getBlockSize();
            SecretKeySpec key = new SecretKeySpec(pwd2, "AES");
            // The IV is one cipher block of zero bytes, so decryption works only for ciphertext
            // made with the same key and that IV.
            byte[] iv_null = new byte[blockSize];
            IvParameterSpec ivSpec = new IvParameterSpec(iv_null);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] content = cipher.doFinal(b2);
            String text = new String(content,"UTF-8");
            return text;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses the same key derivation and AES-CBC decryption as decryptContent, but takes Base64 text
     * directly with no plain-text check. A null pwd throws before the try is reached.
     */
    public static String decryptAes(final String s, final String pwd) {
        byte[] pwd1 = pwd.getBytes();
        byte[] pwd2 = new byte[32];
        for (int i=0; i<32; ++i) {
            if (i < pwd1.length) {
                pwd2[i] = pwd1[i];
            } else {
                pwd2[i] = 0;
            }
        }
        byte[] b2 = Base64.decode(s, Base64.DEFAULT);
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            final int blockSize = cipher.getBlockSize();
            SecretKeySpec key = new SecretKeySpec(pwd2, "AES");
            byte[] iv_null = new byte[blockSize];
            IvParameterSpec ivSpec = new IvParameterSpec(iv_null);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] content = cipher.doFinal(b2);
            String text = new String(content,"UTF-8");
            return text;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each call starts a new thread, so the task runs off the UI thread after the sleep; a zero or
     * negative delay runs it at once. Exceptions from the task, or an interrupt during the sleep,
     * are swallowed.
     */
    public static void runDelayed(final int delayInMilisec, final Runnable task) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if (delayInMilisec > 0) {
                        Thread.sleep(delayInMilisec);
                    }
                    task.run();
                }catch (Throwable e){

                }
            }
        });
        th.start();
    }

    /**
     * URLEncoder uses form encoding, so spaces become '+'. The input is returned unchanged on
     * failure, e.g. for a null string.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (Throwable e) {
        }
        return s;
    }

    /**
     * Empty-like values, as isEmptyOrNull defines them, are equal to each other, e.g. null and
     * "null" give true. An empty-like value never equals a non-empty one.
     */
    public static boolean equalsNullable(String s1, String s2) {
        boolean null1 = isEmptyOrNull(s1);
        boolean null2 = isEmptyOrNull(s2);
        if (null1 && null1==null2) {
            return true;
        }
        if (null1 || null2) {
            return false;
        }
        return s1.equals(s2);
    }

    /**
     * Takes the last path segment, then the text after its last dot, e.g. "a/b/c.tar.gz" gives
     * "gz". With no dot, the whole segment comes back. Input must be non-null.
     */
    public static String getFileExtension(String path) {
        path = getLastPathSegment(path);
        if (path!=null) {
            String arr[] = path.split("[.]");
            if (arr != null && arr.length>0) {
                String ext = arr[arr.length-1];
                return ext;
            }
            return path;
        }
        return path;
    }

    /**
     * Split drops trailing empty strings, so "a/b/" gives "b".
     */
    public static String getLastPathSegment(String path) {
        String[] arr = path.split("[/]");
        if (arr != null && arr.length > 0) {
            return  arr[arr.length-1];
        }
        return path;
    }

    /**
     * The pattern groups digits in threes with the locale's separator and shows no fraction,
     * rounding half-even, e.g. 1234567.6 gives "1,234,568" where ',' is the separator.
     */
    public static String formatThousands(double n) {
        String s;

        DecimalFormat df;
        df = new DecimalFormat("###,###,###,###");

        s = df.format(n);

        return s;
    }

    public static String formatNumber(long n, int a) {
        return AppConfig.formatCompactNumber(n);
    }

    public static String formatWithDecimals(int n, int decimals) {
        float f = n;
        String s;

        if (f-n == 0)
            s = String.format("%d", n);
        else {
            s = String.format("%%.%df", decimals);
            s = String.format(s, n);
        }

        return s;
    }

    /**
     * Packs today's local date with the same shifts that toJulianDay unpacks, e.g. 5 March 2024
     * gives (2024<<16)|(3<<8)|5. Calendar.MONTH is zero-based, hence the +1.
     */
    public static int currentDateCode() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new java.util.Date());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int date = (year << RGBA_Y_SHIFT) | (month << RGBA_M_SHIFT) | day;
        return date;
    }

    /**
     * "a.b.c" gives "c", and text with no dot comes back whole. A trailing dot is ignored because
     * split drops the empty tail, so "abc." gives "abc". For null, the exception is caught and
     * null is returned.
     */
    public static String getSubstringAfterLastDot(String s) {
        try{
            String[] arr = s.split("[.]");
            if (arr.length > 0) {
                return arr[arr.length-1];
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Takes the last path segment and, unless keepExt is set, the text before the first dot, e.g.
     * "/x/song.live.mp3" gives "song". A name that starts with a dot gives "".
     */
    public static String getBaseFileName(String filename, boolean keepExt) {
        try{
            String[] arr = filename.split("[/]");
            if (arr.length > 0) {
                filename = arr[arr.length-1];
                if (keepExt) {
                    return filename;
                } else {
                    arr = filename.split("[.]");
                    if (arr.length > 0) {
                        return arr[0];
                    }
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return filename;
    }

    /**
     * Heap headroom in MB: the maximum heap minus the used heap, where used = (total - free) / MB,
     * truncated. Example: max 256 MB, total 64 MB and free 16 MB give 256 - 48 = 208.
     */
    public static float getAvailableMemoryMb(Context activity) {
        Runtime rt = Runtime.getRuntime();
        long ts = rt.totalMemory();
        long fs = rt.freeMemory();
        long j = (ts-fs)/MB;
        float k = (rt.maxMemory()/MB)-j;
        return  k;
    }

    /**
     * Components are not masked, so each must lie in 0..255 or it spills into the next byte.
     */
    public static int packArgb(int a, int r, int g, int b) {
        int c = (a << RGBA_A_SHIFT) | (r << RGBA_R_SHIFT) | (g << RGBA_G_SHIFT) | b;
        return c;
    }

    /**
     * Also unpacks the day from date codes, because the day sits in the low byte.
     */
    public static int getBlueChannel(int argb) {
        return argb & 0xFF;
    }

    public static int getGreenChannel(int argb) {
        return (argb >> RGBA_G_SHIFT) & 0xFF;
    }

    /**
     * There is no mask, so with alpha set the result keeps the alpha bits, sign-extended; for a
     * date code it gives the full year.
     */
    public static int getRedChannel(int argb) {
        return argb >> RGBA_R_SHIFT;
    }

    /**
     * Alpha is fixed at fully opaque.
     */
    public static int packRgb(int r, int g, int b) {
        int c = 0xFF000000 | (r << RGBA_R_SHIFT) | (g << RGBA_G_SHIFT) | b;
        return c;
    }

    /**
     * Scales 0..1 to 0..255 with truncation and places the value in the alpha byte, e.g. 0.5 gives
     * 127 << 24; the color channels stay zero.
     */
    public static final int toAlphaByte(float a) {
        int c = (((int)(255*a)) << RGBA_A_SHIFT) | (0 << RGBA_R_SHIFT) | (0 << RGBA_G_SHIFT) | 0;
        return c;
    }

    /**
     * The shifts serve both color channels and date codes; MB converts byte counts in
     * getAvailableMemoryMb.
     */
    static final long MB = 1024*1024;
    static final int RGBA_A_SHIFT = 24;
    static final int RGBA_R_SHIFT = 16;
    static final int RGBA_G_SHIFT = 8;
    static final int RGBA_Y_SHIFT = 16;
    static final int RGBA_M_SHIFT = 8;

    /**
     * Public static buffer that decodeModifiedUtf8 may reuse; its content is reset on each reuse.
     */
    public static StringBuffer sharedBuffer = new StringBuffer();

    static byte[] bufferBytes = new byte[50];
    static byte[] tempBytes = new byte[50];

    static int[] monthOffsets = { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4  };

    static int counter = 0;
}
