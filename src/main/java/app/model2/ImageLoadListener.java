/*
 * Glide request listener for one attempt to load a record's cover from candidate number index in
 * the record's URL list. On failure it advances the record's retry counter and posts a
 * RetryRunnable 100 ms later, which loads the next candidate. On success it stores the loaded URL
 * as the record's cachedImageUrl and, when a caption callback is present, posts a CallbackRunnable
 * 10 ms later to report it. Both methods return false, so Glide still goes on to update the target
 * itself.
 */
package app.model2;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import app.image.CaptionCallback;

class ImageLoadListener implements RequestListener<Drawable> {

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
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

        // The counter is the index RetryRunnable loads next. If index 0 fails the next try uses 1,
        // and once it reaches the list size loadImage reports null instead.
        record.imageRetryCount++;
        new Handler().postDelayed(new RetryRunnable(this), 100);
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The URL comes from index rather than from Glide's model argument; it lets later
        // showCover calls report this URL without loading again.
        record.cachedImageUrl = record.imageUrls.get(index);

        if (captionCallback != null)
            new Handler().postDelayed(new CallbackRunnable(this), 10);

        return false;
    }
}
