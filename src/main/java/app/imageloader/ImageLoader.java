/*
 * Loads images into ImageViews from drawable resources, local files or http(s) URLs, decoding them
 * downsampled on AsyncTasks into an in-memory LRU cache measured in kilobytes. A downloaded image
 * is first written to a disk cache folder and then decoded as a local file. Each request runs
 * display, then a load method, then attachTag, which stores an ImageTag on the view and queues it.
 * startNextTask then runs at most two tasks at once, taking the newest queued one first. Each
 * finished or cancelled task lowers pendingCount and starts the next. Tasks hold their views
 * weakly and recheck them, so a view that went away or got a newer request stops its load early.
 */
package app.imageloader;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.collection.LruCache;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class ImageLoader implements ComponentCallbacks {

    private Resources resources;
    private Context appContext;
    private File cacheDir;
    /**
     * Target size handed to SampleSizeCalculator for every decode.
     */
    private int reqWidth = 100, reqHeight = 100;
    private int errorResId = 0;
    private SparseIntArray missCounts = new SparseIntArray();
    private final boolean disabled = false;
    /**
     * Raised when a task is started and lowered in onPostExecute or onCancelled, so a slot frees
     * whichever way a task ends.
     */
    private int pendingCount = 0;
    /**
     * Queued tasks not yet started; startNextTask removes a tag when it executes its task.
     * Compound steps (size then remove, iteration) also lock the list itself.
     */
    private List<ImageTag> pendingTasks = Collections.synchronizedList(new ArrayList<ImageTag>());

    public void onLowMemory() {}
    public void onConfigurationChanged(final Configuration oldConfig) {}

    /**
     * "Caching" subfolder of CacheUtil's folder; a failed mkdir is ignored and the File is still
     * returned.
     */
    private static File createCacheDir(final Context context) {
        final File ret = new File(CacheUtil.getCacheDirectory(context) + File.separator + "Caching");

        if (!ret.exists() || !ret.isDirectory()) {
            ret.mkdir();
        }

        return ret;
    }

    /**
     * Keeps the application context and the resources for building drawables; ratio sets what
     * share of the heap the memory cache may use.
     */
    public ImageLoader(final Context context, final int ratio) {
        this.appContext = context.getApplicationContext();
        this.resources = context.getResources();

        this.initCache(ratio);
    }

    private void initCache(final int ratio) {
        // Cache capacity in kilobytes: a 256 MB max heap is 262144 KB, and ratio 8 gives 32768 KB.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / ratio;
        Log.i("ImageLoadingHelper", "Cach size: " + cacheSize);

        memoryCache = new LruCache<Integer, CachedDrawable>(cacheSize) {
            protected void entryRemoved(
                final boolean evicted, final Integer key, final CachedDrawable oldValue, final CachedDrawable newValue) {

                super.entryRemoved(evicted, key, oldValue, newValue);
                // An evicted or replaced drawable is marked as no longer retained by the cache.
                oldValue.setRetained(false);

                if ((oldValue.getRefCount() <= 0) && (!CacheUtil.canRecycle())) {
                    oldValue.getBitmap().recycle();
                }
            }

            @Override
            protected int sizeOf(final Integer key, final CachedDrawable value) {
                // Size in kilobytes, the same unit as cacheSize, so the LRU limit compares like
                // with like.
                final int size = bitmapSize(value.getBitmap()) / 1024;
                Log.d("ImageLoadingHelper", "siez: " + size);
                return size;
            }
        };

        cacheDir = createCacheDir(appContext);
    }

    /**
     * Uses Bitmap.getByteCount when CacheUtil.hasByteCount says so, else row bytes times height.
     */
    private int bitmapSize(final Bitmap bitmap) {
        if (CacheUtil.hasByteCount()) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    /**
     * Close errors are only printed, so cleanup after a failed download never throws.
     */
    private static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
    }

    private LruCache<Integer, CachedDrawable> memoryCache;

    /**
     * Keys are String hash codes, so two paths with equal hashes share one cache slot.
     */
    private int keyFor(final String path) {
        return path.hashCode();
    }

    /**
     * Disk cache file named by the URL's hash, e.g. a hash of -12345 gives "<cacheDir>/-12345".
     */
    private String cachePathFor(final String uri) {
        return cacheDir.getPath() + File.separator + uri.hashCode();
    }

    /**
     * Starts one queued task only if fewer than two are running; the last queued tag, the most
     * recent request, goes first.
     */
    private void startNextTask() {
        synchronized (pendingTasks) {
            final int partialPendingSize = pendingTasks.size();

            if ((this.pendingCount < 2) && (partialPendingSize > 0)) {
                pendingCount++;
                pendingTasks.remove(partialPendingSize - 1).task.execute();
            }
        }
    }

    /**
     * Does nothing unless errorResId is positive; otherwise shows that resource through the normal
     * resource path.
     */
    private void showError(final ImageView view) {
        if (errorResId <= 0) {
            return;
        }

        this.display(view, errorResId);
    }

    /**
     * Bitmap drawable stored in the memory cache, with a flag the cache clears when the entry
     * leaves it.
     */
    public static class CachedDrawable extends BitmapDrawable {
        private boolean retained = true;
        private int refCount = 0;

        public int getRefCount() {
            return refCount;
        }

        public void setRetained(final boolean retained) {
            this.retained = retained;
        }

        public CachedDrawable(final Resources resources, final Bitmap bmp) {
            super(resources, bmp);
        }
    }

    /**
     * Integers are drawable resource ids; strings starting with "http" (https included) are
     * downloaded; other strings are file paths. The progress bar is shown first, and any other
     * type only leaves it shown.
     */
    public void display(final ImageView view, final Object url) {
        this.showProgress(view);
        if (url instanceof Integer) {
            view.setVisibility(View.VISIBLE);
            loadResource(view, (Integer) url);
        } else if (url instanceof String) {
            view.setVisibility(View.VISIBLE);
            final String path = (String) url;
            if (path.startsWith("http")) { // network download
                loadUrl(view, path);
            } else {
                loadFile(view, path);
            }
        }
    }

    // Always returns false, so callers still attach a task for the view.
    private boolean tryLoadFromCache(final ImageView view, final int key) {
        // On a miss the view is cleared so it does not keep showing an older image while its new
        // load runs.
        final BitmapDrawable cache = this.getCachedBitmap(key);

        if (cache == null) {
            missCounts.put(key, 0);
            view.setImageBitmap(null);
            return false;
        }

        view.setImageDrawable(cache);
        this.hideProgress(view);

        return false;
    }

    /**
     * Drops entries whose bitmap has been recycled, so callers never receive a recycled bitmap.
     */
    private BitmapDrawable getCachedBitmap(final int key) {
        final BitmapDrawable drawable = memoryCache.get(key);
        if ((drawable != null) && drawable.getBitmap().isRecycled()) {
            memoryCache.remove(key);
            return null;
        }
        return drawable;
    }

    /**
     * Keyed by the disk cache path, the same key loadUrl checks and loadFile uses after a
     * download.
     */
    private BitmapDrawable getFromCache(final String uri) {
        return this.getCachedBitmap(keyFor(this.cachePathFor(uri)));
    }

    /**
     * A cache hit is shown at once, but a task is still queued; its doInBackground then finds the
     * cache entry and returns quickly.
     */
    private void loadResource(final ImageView view, final int resId) {
        if (!tryLoadFromCache(view, resId)) {
            this.attachTag(view, new LoadResourceTask(view, resId), resId);
        }

        this.startNextTask();
    }

    private void loadFile(final ImageView view, final String path) {
        if (!tryLoadFromCache(view, keyFor(path))) {
            this.attachTag(view, new LoadFileTask(view, path), path);
        }

        this.startNextTask();
    }

    private void loadUrl(final ImageView view, final String url) {
        if (!tryLoadFromCache(view, keyFor(this.cachePathFor(url)))) {
            this.attachTag(view, new DownloadTask(view, url), url);
        }

        this.startNextTask();
    }

    /**
     * Carries the progress bar over from a ProgressBar tag or an earlier ImageTag. A running task
     * for an equal key (both Integer or both String) is left alone and no new tag is attached.
     * Otherwise a running task is cancelled and the old tag leaves the queue before the new tag is
     * set on the view and queued.
     */
    private void attachTag(
        final ImageView view,
        final AsyncTask<Void, Void, Boolean> task,
        final Object key) {

        ProgressBar progress = null;

        if (view.getTag() instanceof ProgressBar) {
            progress = (ProgressBar) view.getTag();
        } else if (view.getTag() instanceof ImageTag) {
            final ImageTag oldTag = (ImageTag) view.getTag();
            if (oldTag.task.getStatus() == AsyncTask.Status.RUNNING) {
                if (          (oldTag.key instanceof Integer)
                           && (key instanceof Integer)
                           && (oldTag.key.equals(key))) {
                    return;
                } else if (   (oldTag.key instanceof String)
                           && (key instanceof String)
                           && (oldTag.key.equals(key))) {
                    return;
                }

                oldTag.task.cancel(true);
            }

            progress = oldTag.getProgressBar();
            pendingTasks.remove(oldTag);
        }

        final ImageTag imgTag = new ImageTag();
        imgTag.setProgressBar(progress);
        imgTag.task = task;
        imgTag.key = key;

        view.setTag(imgTag);
        pendingTasks.add(imgTag);
    }

    private void showProgress(final ImageView view) {
        final Object tag = view.getTag();
        if ((tag != null) && tag instanceof ProgressBar) {
            ((ProgressBar) tag).setVisibility(View.VISIBLE);
        } else if ((tag != null) && tag instanceof ImageTag) {
            if (((ImageTag) tag).getProgressBar() != null) {
                ((ImageTag) tag).getProgressBar().setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideProgress(final ImageView view) {
        final Object tag = view.getTag();
        if ((tag != null) && tag instanceof ProgressBar) {
            ((ProgressBar) tag).setVisibility(View.INVISIBLE);
        } else if ((tag != null) && tag instanceof ImageTag) {
            if (((ImageTag) tag).getProgressBar() != null) {
                ((ImageTag) tag).getProgressBar().setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Cancels only queued tasks, since started ones have already left the list, then empties the
     * memory cache; the decode tasks also call this from their background thread after an
     * OutOfMemoryError.
     */
    public void clearMemory() {
        synchronized (pendingTasks) {
            for (final ImageTag tag : pendingTasks) {
                tag.task.cancel(true);
            }

            pendingTasks.clear();
        }
        memoryCache.evictAll();
    }

    /**
     * View tag pairing a request's task and cache key with a weakly held progress bar.
     */
    private static class ImageTag {
        private WeakReference<ProgressBar> progressBarRef;
        public AsyncTask<Void, Void, Boolean> task;
        public Object key;

        public ProgressBar getProgressBar() {
            return progressBarRef.get();
        }

        public void setProgressBar(final ProgressBar progressBar) {
            progressBarRef = new WeakReference<android.widget.ProgressBar>(progressBar);
        }
    }

    /**
     * Decodes a drawable resource into the memory cache under its resource id.
     */
    private class LoadResourceTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<ImageView> viewRef;
        private int resId;

        public LoadResourceTask(final ImageView view, final int resId) {
            viewRef = new WeakReference<ImageView>(view);
            this.resId = resId;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {

            if ((viewRef.get() == null) || isCancelled()) {
                return false;
            }

            if (getCachedBitmap(resId) != null) {
                return true;
            }

            // Two passes: the first reads only the bounds to pick a sample size, the second
            // decodes at that size.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(appContext.getResources(), resId, options);
            final int sampleSize = SampleSizeCalculator.computeSampleSize(options, reqWidth, reqHeight);

            if ((viewRef.get() == null) || isCancelled()) {
                return false;
            }

            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = null;

            // After an OutOfMemoryError the queue and memory cache are cleared and the decode is
            // tried once more; a second failure ends in false.
            try {
                bitmap = BitmapFactory.decodeResource(appContext.getResources(), resId, options);
            } catch (final OutOfMemoryError ex) {
                ex.printStackTrace();
                clearMemory();
            }

            if (bitmap == null) {
                try {
                    bitmap = BitmapFactory.decodeResource(appContext.getResources(), resId, options);
                } catch (final OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
            }

            // Nothing is cached when the view is gone or the task was cancelled during decoding.
            if ((bitmap == null) || (viewRef.get() == null) || isCancelled()) {
                return false;
            }

            memoryCache.put(resId, new CachedDrawable(resources, bitmap));

            return true;
        }

        @Override
        protected void onCancelled(final Boolean result) {
            super.onCancelled(result);
            if (getStatus() == AsyncTask.Status.RUNNING) {
                pendingCount--;
            }
            startNextTask();
        }

        /**
         * Frees the slot and starts the next task before showing the result, so the queue advances
         * even when the view is gone; a success is shown by reading it back from the cache.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            pendingCount--;
            startNextTask();
            if (result && (viewRef.get() != null)) {
                tryLoadFromCache(viewRef.get(), resId);
            } else {
                if (viewRef.get() != null) {
                    showError(viewRef.get());
                }
            }
        }
    }

    /**
     * Same steps as LoadResourceTask, decoding from a file path and keying the cache by the path's
     * hash.
     */
    private class LoadFileTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<ImageView> viewRef;
        private String path;
        private int key; // the hash-key of this path

        public LoadFileTask(final ImageView view, final String path) {
            this.path = path;
            this.viewRef = new WeakReference<ImageView>(view);
            this.key = keyFor(path);
        }

        @Override
        protected Boolean doInBackground(final Void... arg0) {
            if ((this.viewRef.get() == null) || this.isCancelled()) {
                return false;
            }

            if (getCachedBitmap(this.key) != null) {
                return true;
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(this.path, options);
            final int sampleSize = SampleSizeCalculator.computeSampleSize(options, reqWidth, reqHeight);

            if ((this.viewRef.get() == null) || this.isCancelled()) {
                return false;
            }

            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = null;

            try {
                bitmap = BitmapFactory.decodeFile(this.path, options);
            } catch (final OutOfMemoryError ex) {
                ex.printStackTrace();
                clearMemory();
            }

            if (bitmap == null) {
                try {
                    bitmap = BitmapFactory.decodeFile(this.path, options);
                } catch (final OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
            }

            // A missing or unreadable file decodes to null and ends as an error.
            if (bitmap == null) {
                return false;
            }

            if ((this.viewRef.get() == null) || this.isCancelled()) {
                return false;
            }

            memoryCache.put(this.key, new CachedDrawable(resources, bitmap));

            return true;
        }

        @Override
        protected void onCancelled(final Boolean result) {
            super.onCancelled(result);

            if (getStatus() == AsyncTask.Status.RUNNING) {
                pendingCount--;
            }
            startNextTask();
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            pendingCount--;
            startNextTask();
            if (result && (viewRef.get() != null)) {
                tryLoadFromCache(viewRef.get(), this.key);
            } else {
                if (viewRef.get() != null) {
                    showError(viewRef.get());
                }
            }
        }
    }

    /**
     * Downloads a URL into the disk cache; onPostExecute then hands the file to loadFile for
     * decoding.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        private String filePath;
        private String url;
        private WeakReference<ImageView> viewRef;

        public DownloadTask(final ImageView view, final String url) {
            this.viewRef = new WeakReference<ImageView>(view);
            this.url = url;
            this.filePath = cachePathFor(url);
        }

        @Override
        protected Boolean doInBackground(final Void... arg0) {
            // first check if it has already been stored to the cache
            // then just run the loading
            final BitmapDrawable cache = getFromCache(this.url);
            if (cache != null) {
                return true;
            }

            if ((this.viewRef.get() == null) || this.isCancelled()) {
                return false;
            }

            final File file = new File(this.filePath);
            // An existing cache file counts as success without downloading again.
            if (file.exists()) {
                return true;
            }

            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            try {
                final URL url = new URL(this.url);
                final URLConnection conn = url.openConnection();
                final InputStream is = conn.getInputStream();
                bis = new BufferedInputStream(is);
                // Bytes are read one at a time into a growable buffer, starting at 5000 bytes; the
                // view and the cancel flag are checked between bytes.
                final ByteArrayBuffer baf = new ByteArrayBuffer(5000);

                int current = 0;
                while ((current = bis.read()) != -1) {
                    if ((this.viewRef.get() == null) || this.isCancelled()) {
                        is.close();
                        bis.close();
                        file.delete();

                        return false;
                    }
                    baf.append((byte) current);
                }
                bis.close();

                // The file is written only after the whole response has been read, and deleted on
                // an IOException, so a file left on disk holds a full download.
                fos = new FileOutputStream(file);
                fos.write(baf.toByteArray());
                fos.flush();
                fos.close();

            } catch (final IOException ex) {
                ex.printStackTrace();
                closeQuietly(bis);
                closeQuietly(fos);
                file.delete();

                return false;
            }

            return true;
        }

        @Override
        protected void onCancelled(final Boolean result) {
            super.onCancelled(result);
            if (getStatus() == AsyncTask.Status.RUNNING) {
                pendingCount--;
            }
            startNextTask();
        }

        /**
         * On success loadFile queues the decode and calls startNextTask itself; only the failure
         * branch must start the next task here.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            pendingCount--;
            if (result && (viewRef.get() != null)) {
                loadFile(viewRef.get(), this.filePath);
            } else {
                if (viewRef.get() != null) {
                    showError(viewRef.get());
                }
                startNextTask();
            }
        }

    }

}
