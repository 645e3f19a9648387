/*
 * Glide model loader for MediaStore video Uris that returns the video's thumbnail as a stream. It
 * does so only when the requested size counts as a thumbnail and the options ask for the default
 * frame; otherwise it returns null, so Glide tries other loaders. Factory builds a new loader with
 * its stored context each time.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public class ThumbnailUriLoader implements ModelLoader<Uri,InputStream> {

    private final Context appContext;

    public ThumbnailUriLoader(Context context) {
        // Keeps the application context, so no shorter-lived context is held.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public boolean handles(Uri uri) {
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    private boolean isRequestingDefaultFrame(Options options) {
        Long frameTimeUs = options.get(VideoDecoder.TARGET_FRAME);
        // A null frame option yields false. The Long is unboxed for the comparison, so an equal
        // value matches whatever object holds it.
        return frameTimeUs != null && frameTimeUs == VideoDecoder.DEFAULT_FRAME;
    }
    /**
     * 利用ThumbFetcher根据uri信息返回视频缩略图InputStream
     * LoadData构造方法的第一个参数是用uri构造的键。
     */
    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // Both conditions must hold; a specific frame time or a non-thumbnail size returns null.
        if (MediaStoreUtil.isThumbnailSize(width,height) && isRequestingDefaultFrame(options)){
            return new ModelLoader.LoadData<>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(appContext, uri));
        }
        return null;
    }

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {

        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }
        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new ThumbnailUriLoader(context);
        }

        @Override
        public void teardown() {
        }



    }
}
