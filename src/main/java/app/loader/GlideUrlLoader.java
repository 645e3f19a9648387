/*
 * Glide model loader that turns a GlideUrl into an HTTP stream fetch with a configurable timeout.
 * Before fetching, it swaps each url for an equal instance kept in a cache. Factory owns one cache
 * and shares it with every loader it builds.
 */
package app.loader;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class GlideUrlLoader implements ModelLoader<GlideUrl,InputStream>{

    //超时时间
    public static final Option<Integer> TIMEOUT_OPTION =
            Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout",2500);

    /**
     * GlideUrl缓存
     */
    private final ModelCache<GlideUrl,GlideUrl> urlCache;

    public GlideUrlLoader(ModelCache<GlideUrl, GlideUrl> urlCache) {
        this.urlCache = urlCache;
    }


    @Override
    public boolean handles(GlideUrl url) {
        // Accepts every GlideUrl.
        return true;
    }


    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
        //先从缓存中获取
        GlideUrl url = model;
        if (urlCache != null) {
            // Width and height are fixed at 0, so one cache entry exists per url. The first
            // instance seen is stored as its own value, and later equal urls are replaced by it.
            url = urlCache.get(model,0,0);
            if (url == null){
                urlCache.put(model,0,0,model);
                url = model;
            }
        }
        int timeout = options.get(TIMEOUT_OPTION).intValue();
        return new ModelLoader.LoadData<>(url,new HttpUrlFetcher(url,timeout));
    }



    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        /**
         * Holds up to 500 urls and is shared by all loaders this factory builds.
         */
        private final ModelCache<GlideUrl,GlideUrl> cache = new ModelCache<>(500);

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new GlideUrlLoader(cache);
        }

        @Override
        public void teardown() {
        }
    }
}
