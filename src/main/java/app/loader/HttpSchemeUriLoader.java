/*
 * Glide model loader that accepts only Uris whose scheme is exactly "http" or "https". It turns
 * each Uri into a GlideUrl from its string form and delegates to whatever GlideUrl-to-InputStream
 * loader the factory obtains from Glide's registry.
 */
package app.loader;

import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HttpSchemeUriLoader implements ModelLoader<Uri, InputStream> {
    private static final Set<String> SUPPORTED_SCHEMES = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("http","https")));

    private final ModelLoader<GlideUrl,InputStream> delegate;


    public HttpSchemeUriLoader(ModelLoader<GlideUrl, InputStream> urlModelLoader) {
        this.delegate = urlModelLoader;
    }


    @Override
    public boolean handles(Uri uri) {
        // The check is case-sensitive, so "HTTP" is not handled; a Uri without a scheme is not
        // handled either.
        return SUPPORTED_SCHEMES.contains(uri.getScheme());
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri model, int width, int height, Options options) {
        return delegate.buildLoadData(new GlideUrl(model.toString()),width,height,options);
    }

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {


        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // The delegate comes from the multi-factory, so it uses whichever GlideUrl loaders are
            // registered.
            return new HttpSchemeUriLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }


    }
}
