package app.model2;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import app.image.CaptionCallback;

/**
 * Drives the cover fallback chain for one URL index of a record.
 */
class ImageLoadListener implements o2.d_2<Drawable> {

    final Record record;
    final CaptionCallback captionCallback;
    final ImageView view;
    final int index;

    ImageLoadListener(final Record record, final CaptionCallback captionCallback, final ImageView view, final int index) {
        this.record = record;
        this.captionCallback = captionCallback;
        this.view = view;
        this.index = index;
    }

    @Override
    public boolean a(x1.p_2 e, Object model, p2.h_2<Drawable> target, boolean isFirstResource) {

        // Advances to the next URL and retries after 100 ms on the current thread's Looper.
        record.imageRetryCount++;
        new Handler().postDelayed(new RetryRunnable(this), 100);
        return false;
    }

    @Override
    public boolean b(Drawable resource, Object model, p2.h_2<Drawable> target, u1.a_2 dataSource, boolean isFirstResource) {
        // Remembered so later showCover calls return it without loading.
        record.cachedImageUrl = record.imageUrls.get(index);

        if (captionCallback != null)
            new Handler().postDelayed(new CallbackRunnable(this), 10);

        return false;
    }
}
