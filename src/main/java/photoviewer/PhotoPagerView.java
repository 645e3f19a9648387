/*
 * Shows a list of photo URLs one at a time with an "n/total" title, swipe paging and slide
 * animations. Photos are downloaded on demand through HttpTransfer into MediaCache, keyed by URL.
 * loadingKeys records downloads in flight so showPage does not start another one for the same URL.
 * ImageLoadCallback and ShowPageRunnable bring a finished download back to showPage on the
 * handler. showNext and showPrevious preload the neighbour at once but change currentIndex only
 * when the slide-out animation ends.
 */
package photoviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.tortefen.mykara.R;
import com.tortefen.mykara.utils.photoview.PhotoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import app.storage.MediaCache;
import app.util2.HttpTransfer;

public class PhotoPagerView {

    Context context;
    /**
     * Length of each slide and fade animation in milliseconds.
     */
    final int animationDuration = 500;
    PhotoView photoView;
    Handler handler;
    View rootView;

    int currentIndex = 0;
    ArrayList<String> paths;

    RequestOptions imageOptions;

    TextView titleView;

    /**
     * URLs whose download has started and not yet finished or failed; addLoading and removeLoading
     * lock the vector while changing it.
     */
    Vector<String> loadingKeys = new Vector<>();

    /**
     * URL of the page last shown or requested; ShowPageRunnable compares a finished download
     * against it.
     */
    String currentPath;

    public PhotoPagerView(int startIndex, ArrayList<String> paths, Context context) {
        this.paths = paths;
        this.context = context;
        this.handler = new Handler();

        // A start index past the end falls back to 0, for example 5 with 3 paths. A negative
        // index, or an empty list, fails the check below, so no page is loaded.
        currentIndex = startIndex >= paths.size() ? 0 : startIndex;

        rootView = LayoutInflater.from(context).inflate(R.layout.simple_photo_view, null);
        photoView = (PhotoView) rootView.findViewById(R.id.photo);
        photoView.setOnTouchListener(new PagerSwipeListener(this, context));

        titleView = (TextView)rootView.findViewById(R.id.page_title);
        imageOptions = new RequestOptions();

        if(currentIndex >= 0 && currentIndex < paths.size()) {
            this.currentPath = paths.get(currentIndex);
            loadPage(currentIndex);
        }
    }


    /**
     * Decodes in two passes: first only the bounds, then the image at a power-of-two sample size.
     * The scale doubles while both sides, halved once more, stay at least 512. For example,
     * 3000x2000 gives scale 2 (750x500 is too small for 4) and a 1500x1000 bitmap. If the bounds
     * are unreadable, outWidth is negative and the scale stays 1. An IOException yields null.
     */
    private Bitmap decodeSampledBitmap(File file) {
        Bitmap bitmap = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Kiểm tra kích thước gốc của ảnh mà ko cần nạp ảnh
            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(file);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();

            final int kMaxSize = 512;
            int scale = 1;
            while (options.outWidth / scale / 2 >= kMaxSize && options.outHeight / scale / 2 >= kMaxSize) {
                scale *= 2;
            }

            // Nạp ảnh với scale
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;

            // Giải mã ảnh với "inSampleSize"
            FileInputStream bitmapStream = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
            bitmapStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // nạp ảnh và tạo bitmap nhỏ hơn
        return bitmap;
    }

    /**
     * A cached image is shown only when index is the current page, so a neighbour preload just
     * returns. Otherwise the URL is marked loading and downloaded. isLoading is not checked here;
     * showPage checks it before calling.
     */
    void loadPage(final int index) {
        String urlKey = paths.get(index);
        String localPath = MediaCache.getAvatarPath(urlKey);
        if(localPath != null) {
            if(index == this.currentIndex) {
                showPage(this.currentIndex);
            }
            return;
        }

        addLoading(urlKey);

        HttpTransfer httpTransfer = new HttpTransfer(context, urlKey,
                new ImageLoadCallback(this, urlKey, index));
        httpTransfer.download();
    }

    public View getView() {
        return rootView;
    }


    boolean isLoading(String urlKey) {
        return this.loadingKeys.contains(urlKey);
    }

    /**
     * Does nothing on the first page. The black frame fades in its own animation and is hidden
     * when that ends. The previous page is preloaded at once, while the index changes only when
     * the photo's slide-out finishes. Until then currentIndex and currentPath still name the old
     * page.
     */
    void showPrevious() {
        if(this.currentIndex == 0) return;

        final View view = this.photoView;

        final View blackFrame = rootView.findViewById(R.id.blackFrame);


        blackFrame.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_left_center);
        animation.setDuration(animationDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View _black = rootView.findViewById(R.id.blackFrame);
                _black.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        blackFrame.startAnimation(animation);

        int prevIndex = this.currentIndex - 1;
        prevIndex = prevIndex >= 0? prevIndex : 0;
        loadPage(prevIndex);

        Animation animSwipeToRight = AnimationUtils.loadAnimation(context, R.anim.anim_view_center_right);
        animSwipeToRight.setDuration(animationDuration);
        animSwipeToRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                currentIndex--;
                if(currentIndex < 0)currentIndex = 0;
                // showPage also sets currentPath. If the download is still running,
                // ShowPageRunnable matches the new page once the download completes.
                showPage(currentIndex);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animSwipeToRight);
    }

    void showNext() {
        // Does nothing on the last page or when the list is empty.
        if(this.currentIndex + 1 >= paths.size()) {
            return;
        }

        final View view = this.photoView;

        final View blackFrame = rootView.findViewById(R.id.blackFrame);

        blackFrame.setVisibility(View.VISIBLE);
        Animation animBlackFade = AnimationUtils.loadAnimation(context, R.anim.anim_view_right_center);
        animBlackFade.setDuration(animationDuration);
        animBlackFade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View _black = rootView.findViewById(R.id.blackFrame);
                _black.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        blackFrame.startAnimation(animBlackFade);

        int nextIndex = this.currentIndex + 1;
        nextIndex = nextIndex >= this.paths.size()? this.paths.size() - 1 : nextIndex;
        loadPage(nextIndex);
        Animation anim_exit_next = AnimationUtils.loadAnimation(context, R.anim.anim_view_center_left);
        anim_exit_next.setDuration(animationDuration);
        anim_exit_next.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The index moves only now, so a neighbour download that finishes during the
                // animation is not shown until this showPage.
                currentIndex++;
                if(currentIndex >= paths.size()) {
                    currentIndex = paths.size() - 1;
                }
                showPage(currentIndex);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(anim_exit_next);
    }


    /**
     * Removes only the first matching entry, so a URL added twice keeps one mark.
     */
    void removeLoading(String urlKey) {
        synchronized (loadingKeys) {
            for(int i = 0; i < loadingKeys.size(); i++) {
                String key = loadingKeys.elementAt(i);
                if(key.equals(urlKey)) {
                    loadingKeys.remove(key);
                    break;
                }
            }
        }
    }

    void addLoading(String urlKey) {
        synchronized (loadingKeys) {
            loadingKeys.add(urlKey);
        }
    }

    /**
     * Resets the photo's position and sets the title before the bounds check, so an out-of-range
     * index still updates the title. A cached image hides the black frame and replaces the bitmap;
     * if decoding fails, the old image stays. An uncached image that is not loading hides the
     * photo and starts its download.
     */
    void showPage(int index) {
        photoView.setX(0.0f);
        photoView.setY(0.0f);

        String title = String.format("%d/%d", index + 1, paths.size());
        this.titleView.setText(title);

        if(index < 0 || index >= paths.size()) return;

        String urlKey = paths.get(index);

        this.currentPath = urlKey;

        String localPath = MediaCache.getAvatarPath(urlKey);

        if(localPath != null) {
            View blackFrame = rootView.findViewById(R.id.blackFrame);
            blackFrame.setVisibility(View.INVISIBLE);
            photoView.setVisibility(View.VISIBLE);
            Bitmap bm = decodeSampledBitmap(new File(localPath));
            if(bm != null) {
                photoView.setImageBitmap(bm);
            }
        } else {
            if(!isLoading(urlKey)) {
                photoView.setVisibility(View.INVISIBLE);
                loadPage(index);
            }
        }
    }

    /**
     * Inner class, so each instance needs an owning pager; subclasses call view.super(...).
     * Touches go to the gesture detector only when not zoomed. They always also go to the
     * PhotoView's own listener, whose result is returned, so pan and pinch keep working.
     */
    public class SwipeTouchListener implements View.OnTouchListener {
        private final GestureDetector gestureDetector;

        public SwipeTouchListener(Context context) {
            gestureDetector = new GestureDetector(context, new FlingListener());
        }


        private final class FlingListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector keep following the gesture and report a
                // fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // Accepts only mostly horizontal flings longer than 100 px and faster than 100
                // px/s. For example, dx -150, dy 40 and vx -800 call onSwipeLeft.
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (distanceX > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                    return true;
                }
                return false;
            }
        }

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onTouch(View v, final MotionEvent motionEvent) {
            // while zoomed in, touches go only to the photo view
            if(PhotoPagerView.this.photoView.getScale() > 1.0f) {
                return PhotoPagerView.this.photoView.getPhotoTouchListener().onTouch(v, motionEvent);
            }
            gestureDetector.onTouchEvent(motionEvent);

            return PhotoPagerView.this.photoView.getPhotoTouchListener().onTouch(v, motionEvent);
        }

        /**
         * Subclasses override both swipe handlers; these base versions throw NullPointerException.
         */
        public void onSwipeRight() {
            throw null;
        }

        public void onSwipeLeft() {
            throw null;
        }
    }
}
