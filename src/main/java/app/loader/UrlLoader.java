/*
 * Glide model loader that accepts any java.net.URL, wraps it in a GlideUrl and hands the request
 * to the GlideUrl loader that the factory obtains from Glide's registry.
 */
package app.loader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.net.URL;

public class UrlLoader implements ModelLoader<URL,InputStream>{

    /**
     * 目标Loader
     */
    private final ModelLoader<GlideUrl,InputStream> delegate;

    public UrlLoader(ModelLoader<GlideUrl, InputStream> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean handles(URL url) {
        // Accepts every URL; the delegate decides whether a load can proceed.
        return true;
    }

    /**
     * 将URL类的model转换为GlideUrl类的model,然后把GlideUrl这个model丢给下一级ModelLoader加载对应的资源。
     */
    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(URL model, int width, int height, Options options) {
        return delegate.buildLoadData(new GlideUrl(model),width,height,options);
    }

    public static class Factory implements ModelLoaderFactory<URL, InputStream> {

        @Override
        public ModelLoader<URL, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // The delegate comes from the multi-factory's GlideUrl-to-InputStream registrations.
            return new UrlLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }


    }
}
