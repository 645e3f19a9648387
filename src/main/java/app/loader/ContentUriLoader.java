/*
 * Glide model loader for MediaStore image content Uris. It serves only thumbnail-size requests,
 * loading them through Glide's ThumbFetcher image fetcher, cached under a key built from the Uri.
 * Factory creates a fresh loader with its stored context on each build.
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
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public class ContentUriLoader implements ModelLoader<Uri,InputStream> {

    private final Context appContext;

    public ContentUriLoader(Context context) {
        // Keeps the application context, so a loader does not hold a shorter-lived context alive.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public boolean handles(Uri uri) {
        return MediaStoreUtil.isMediaStoreImageUri(uri);
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // Other sizes return null, so Glide tries its remaining loaders for this Uri.
        if (MediaStoreUtil.isThumbnailSize(width,height)){
            return new ModelLoader.LoadData<>(new ObjectKey(uri), ThumbFetcher.buildImageFetcher(appContext, uri));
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
            return new ContentUriLoader(context);
        }

        @Override
        public void teardown() {
        }


    }
}
