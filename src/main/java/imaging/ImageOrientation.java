package imaging;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

/**
 * Reads a photo's EXIF orientation and turns a decoded bitmap upright.
 */
public class ImageOrientation {

    /** The clockwise rotation in degrees that the EXIF orientation asks for; 0 when unknown. */
    public static int getRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 270;
                default:
                    return 0;
            }
        } catch (Throwable e) {
            return 0;
        }
    }

    /** True when the photo is stored sideways (90 or 270 degrees), so width and height swap. */
    public static boolean isRotated(String path) {
        int rotation = getRotation(path);
        return rotation == 90 || rotation == 270;
    }

    /** Returns the bitmap turned by the file's EXIF rotation, or the same bitmap when upright. */
    public static Bitmap rotateFromExif(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int rotation = getRotation(path);
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
