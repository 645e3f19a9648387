package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Scales a photo file down into a JPEG of a given size (cropped to fill it), turned upright first.
 */
public class ImageResizer {

    /**
     * Writes src, centre-cropped and scaled to width x height, as a JPEG at dst. Returns false when
     * the source cannot be decoded or the file cannot be written.
     */
    public static boolean resize(String src, String dst, int width, int height) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sample = 1;
            boolean sideways = ImageOrientation.isRotated(src);
            int srcW = sideways ? bounds.outHeight : bounds.outWidth;
            int srcH = sideways ? bounds.outWidth : bounds.outHeight;
            while (srcW / (sample * 2) >= width && srcH / (sample * 2) >= height) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(src, options);
            if (bitmap == null) {
                return false;
            }
            bitmap = ImageOrientation.rotateFromExif(src, bitmap);

            float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
            int scaledW = Math.max(width, Math.round(bitmap.getWidth() * scale));
            int scaledH = Math.max(height, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
            Bitmap cropped = Bitmap.createBitmap(scaled, (scaledW - width) / 2, (scaledH - height) / 2, width, height);

            File out = new File(dst);
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            try (FileOutputStream stream = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
