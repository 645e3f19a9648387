/*
 * Shows a full-screen, swipeable pager over a list of photo URLs, drawing each photo from a local
 * media cache and downloading it when it is missing. Swipes on the photo view reach showNext and
 * showPrevious, which animate, call loadPhoto for the neighbouring photo and move position when
 * the slide ends; displayPhoto then decodes the cached file. loadPhoto and downloadPhoto share
 * pendingUrls, currentPath and position with background callbacks, which hop back to the main
 * thread through handler before drawing. Closing runs closeCallback, which unregisters itself from
 * the activity's back-press handlers and forwards to dismissListener.
 */
package com.tortefen.mykara.chat.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.utils.photoview.PhotoView;

import app.storage.MediaCache;
import v9.AppConfig;
import imaging.ImageOrientation;
import app.util.ToastHelper;
import app.util2.AppHelper;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import app.util2.HttpTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public class PhotoViewer {

    Activity    activity;
    ArrayList<String>   photoPaths;
    /**
     * Index of the photo on screen. It changes only when a slide animation ends, so async loaders
     * compare the index they were asked for with it and drop stale results.
     */
    int     position;
    PhotoView   photoView;
    View    rootView;
    TextView    pageTitle;
    /**
     * Bound to the thread that builds the viewer, so posts from download and size-check threads
     * run displayPhoto there.
     */
    Handler     handler;
    com.bumptech.glide.request.RequestOptions    helper;
    /**
     * Length in milliseconds applied to every slide animation.
     */
    final int   animDuration = 500;
    /**
     * Invoked with a null view when the viewer closes. If it is unset, closing still unregisters
     * the back handler but reports the back press as not consumed.
     */
    public View.OnClickListener dismissListener = null;
    /**
     * URL of the photo last displayed or requested. Download completions compare against it before
     * they redraw.
     */
    String      currentPath;
    /**
     * URLs with a transfer in flight. It is guarded by synchronizing on the vector itself, because
     * HTTP callbacks and the main thread both touch it.
     */
    Vector<String> pendingUrls;
    
    public PhotoViewer(int pos, ArrayList<String> media_, Activity activity_) {
        position = 0;
        pendingUrls = new Vector<String>();
        photoPaths = media_;
        activity = activity_;
        handler = new Handler();
        
        // Only an index past the end is reset to zero. A negative index is kept, which skips the
        // initial load below.
        if (pos >= photoPaths.size())
            pos = 0;
        
        position = pos;
        
        rootView = LayoutInflater.from(activity_).inflate(R.layout.simple_photo_view, null);
        View btnSave = rootView.findViewById(R.id.buttonSave);
        
        // Stays hidden until displayPhoto finds a cached file that can be saved.
        btnSave.setVisibility(View.INVISIBLE);
        
        photoView = rootView.findViewById(R.id.photo);
        // Swipe detection wraps the photo view's own touch handling rather than replacing it, so
        // zoom and pan keep working.
        photoView.setOnTouchListener(new PhotoSwipeListener(activity_));
        
        pageTitle = rootView.findViewById(R.id.page_title);
        helper = new com.bumptech.glide.request.RequestOptions();
        
        if (pos >= 0 && pos < media_.size()) {
            currentPath = media_.get(pos);
            loadPhoto(pos);
        }
        
        rootView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                closeCallback.consumeBack();
            }
        });
        
        // Registering lets the back button close the viewer through the same callback as the close
        // button.
        if (activity_ instanceof BaseActivity) {
            BaseActivity ba = (BaseActivity)activity_;
            ba.addBackPressHandler(closeCallback);
            
        }
        
        rootView.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                saveCurrentPhoto();
            }
        });
    }

    private class PhotoSwipeListener extends SwipeTouchListener {
        public PhotoSwipeListener(Context ctx) {
            super(ctx);
            
        }

        @Override
        public void onSwipeLeft() {
            showNext();
        }

        @Override
        public void onSwipeRight() {
            showPrevious();
        }
        
    }

    
    /**
     * Unregisters itself, then forwards to dismissListener. It returns true only when a listener
     * exists, so without one the back press falls through to the activity.
     */
    BaseActivity.BackPressHandler closeCallback = new BaseActivity.BackPressHandler() {
        
        @Override
        public boolean consumeBack() {
            if (activity instanceof BaseActivity) {
                BaseActivity ba = (BaseActivity)activity;
                ba.removeBackPressHandler(closeCallback);
            }
            
            closeCallback = null;
            if (dismissListener != null) {
                dismissListener.onClick(null);
                return true;
            }
            
            return false;
        }
    };
    
    public class SwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public SwipeTouchListener(Context ctx) {
            gestureDetector = new GestureDetector(ctx, new SwipeGestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // swipes are only detected while the photo is not zoomed in
            if (photoView.getScale() > 1.0f)
                return photoView.getPhotoTouchListener().onTouch(v, event);
            
            // The detector only observes the event. The photo view's listener still receives every
            // event, and its return value is the one reported.
            gestureDetector.onTouchEvent(event);
            return photoView.getPhotoTouchListener().onTouch(v, event);
        }


        // subclasses must override the swipe callbacks
        public void onSwipeLeft() {
            // throw null raises a NullPointerException, so an unoverridden swipe crashes instead
            // of silently doing nothing.
            throw null;
        }

        public void onSwipeRight() {
            throw null;
        }

        private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector go on to report a fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Despite the names, distance is the horizontal displacement and velocity the
                // vertical displacement, while dx is the horizontal fling velocity in pixels per
                // second.
                float distance = e2.getX() - e1.getX();
                float velocity = e2.getY() - e1.getY();

                // A fling counts only when it is more horizontal than vertical, travels over 100
                // px and is faster than 100 px/s. Example: moving from x=300 to x=120 with a y
                // change of 40 gives distance -180, so onSwipeLeft runs and the next photo is
                // shown.
                if (Math.abs(distance) > Math.abs(velocity) && Math.abs(distance) > 100 
                        && Math.abs(dx) > 100 ) {
                    if ( distance > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                    return true;
                }
                return false;
            }

        }

        
    }

    /**
     * Decodes a file, down-sampled so both sides stay near or above 512 px, and rotated per its
     * EXIF tag. An IOException, including a missing file, is logged and null is returned.
     */
    private Bitmap toBitmap(File f) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = null;
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream boundsIn = new FileInputStream(f);
            // With inJustDecodeBounds set, the call returns no bitmap and only fills outWidth and
            // outHeight, which drive the sample size below.
            bitmap = BitmapFactory.decodeStream(boundsIn, null, options);
            boundsIn.close();
            // m only records whether the EXIF tag asks for a rotation. The rotation itself is
            // applied after decoding by ImageOrientation.rotateFromExif.
            Matrix m = null;
            try {
                androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(f.getAbsolutePath());
                int orientation = exif.getAttributeInt("Orientation", 1);
                
                // EXIF orientation values: 6 = 90, 3 = 180, 8 = 270 degrees
                if (orientation == 6) {
                    m = new Matrix();
                    m.postRotate(90);
                    
                } else if (orientation == 3) {
                    m = new Matrix();
                    m.postRotate(180);
                    
                } else if (orientation == 8) {
                    m = new Matrix();
                    m.postRotate(270);
                    
                }
            }
            catch (Throwable err) {
                
                    err.printStackTrace();
            }
            
            int sampleSize=1;
            // Doubles the sample size while both halved dimensions stay at least 512. Example:
            // 4000x3000 goes from 1 to 2 (2000x1500), then to 4 (1000x750), and stops because 500
            // is under 512, so it decodes at 1000x750.
            while ((options.outWidth / sampleSize / 2) >= 512 && options.outHeight / sampleSize / 2 >= 512)
                sampleSize *= 2;
            
            // Fresh options are needed because the previous ones still have inJustDecodeBounds set
            // and would decode no pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            FileInputStream in = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            
            if (m != null) {
                bitmap = ImageOrientation.rotateFromExif(f.getAbsolutePath(), bitmap);
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return bitmap;
    }
    
    /** True only when the image was stored in the gallery. */
    public static boolean insertIntoGallery(Context context, String path) {        
        try {
            File f = new File(path);
            // insertImage returns the new content URI as a string, or null on failure, and that
            // null alone decides the result.
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), f.getAbsolutePath(), f.getName(), "saved from Mykara");
            AppHelper.logError("media saved to: " + url);
            if (url != null)
                context.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", Uri.parse(url)));
            return url != null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Same result as insertIntoGallery, including false on any exception.
     */
    public static boolean saveImage(Context context, String path) {
        return insertIntoGallery(context, path);
    }
    
    /**
     * Marks the URL pending, fetches it with HttpTransfer and, on success, stores it in the cache
     * keyed by URL. Both success and error clear the pending mark, so a later displayPhoto can
     * retry.
     */
    void downloadPhoto(final String url, final int pos) {
        markDownloading(url);
        new HttpTransfer(activity,
                url,
                new HttpTransfer.TransferListener() {

                    @Override
                    public void onSuccess(HttpTransfer sender, HttpResponse data) {
                        finishDownload(url);
                        if (data != null) {                            
                            String outputDir = AppConfig.dataDir;
                            String outputName = "photo.jpg";
                            // Each response is first written to a fixed name under
                            // AppConfig.dataDir, after deleting any leftover, and then moved into
                            // the cache under the URL.
                            String outputFile = String.format("%s/%s", outputDir, outputName);
                            
                            FileUtils.deleteFile(outputFile);
                            FileUtils.saveResponse(data, outputDir, outputName);
                            MediaCache.moveToAvatars(outputFile, url);
                            
                            // The redraw runs on the handler's thread, and only if the viewer is
                            // still on the same URL and index. This keeps a download that finishes
                            // after a swipe away from replacing the photo on screen.
                            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //was downloaded photo previously requested
                                        String currentUrl = null;
                                        currentUrl = currentPath;
                                        if (currentUrl != null && currentUrl.equals(url) && pos == position) {
                                            displayPhoto(position);
                                        }
                                        
                                    }
                                }, 1);
                            
                        }

                    }

                    @Override
                    public void onProgress(HttpTransfer sender, int status, int total) {
                    }

                    @Override
                    public void onError(HttpTransfer sender, String message) {
                        finishDownload(url);
                    }
                }).start();
    }
    
    /**
     * On a cache hit with a non-empty file, it displays the photo when pos is the shown index; on
     * a miss it starts a download. Called from showNext or showPrevious, pos is still the
     * neighbour, so a hit does nothing and a miss only prefetches.
     */
    void loadPhoto(final int pos) {
        final String url = photoPaths.get(pos);
        
        final String cachedPath = MediaCache.getAvatarPath(url);
        if (cachedPath != null) {

            int fileSize = FileUtils.getFileSize(cachedPath);
            if (fileSize > 0) {
                // a single photo is checked against the server size before it is shown
                if (photoPaths.size() == 1) {
                    // The HEAD request cannot run on the main thread, so it runs on a new thread
                    // and posts the display back through handler.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                URL u = new URL(url);
                                int contentLength = getContentLength(u);
                                
                                // A size mismatch, including the 0 returned below API 24, replaces
                                // the cached file with a fresh download.
                                if (fileSize != contentLength) {
                                    downloadPhoto(url, pos);
                                }
                                else if (pos == position) {
                                	if (handler != null) {
                                        handler.post(new Runnable() {
    
                                            @Override
                                            public void run() {
                                                displayPhoto(position);
                                                
                                            }
                                        });
                                    }
                                }
                            }
                            catch(Throwable err) {
                                err.printStackTrace();
                                
                            }
                        }
                    }).start();
                }
                else if (pos == position) {
                    displayPhoto(position);
                    
                }
                   return;
            }
      
        }
        else {
            downloadPhoto(url, pos);
        }
        
    }
    
    /**
     * Sends a HEAD request and returns the reported length narrowed to int, or -1 when the server
     * sends none. I/O errors are rethrown unchecked.
     */
    int getContentLength(URL url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("HEAD");
            // the long content length is only available from API 24
            if (Build.VERSION.SDK_INT >= 24)
                return (int)c.getContentLengthLong();
            return 0;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
            
        } finally {
            if (c != null)
                c.disconnect();
        }
        
    }
    
    public View getView() {
        return rootView;
    }
    
    /**
     * pendingUrls is a Vector, so contains synchronizes on the same monitor that markDownloading
     * and finishDownload lock.
     */
    boolean isDownloading(String path) {
        return pendingUrls.contains(path);
    }
    /**
     * Does nothing on the first photo. Otherwise it fades the black frame while sliding the photo
     * out and prefetches the previous photo. position is decremented only when the slide finishes,
     * so loaders treat the old index as current until then.
     */
    void showPrevious() {

        if (position == 0)
            return;
        
        final View view = photoView;
        View black = rootView.findViewById(R.id.blackFrame);
        black.setVisibility(View.VISIBLE);
        
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_view_left_center);
        anim.setDuration(animDuration);
        
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View blackFrame = rootView.findViewById(R.id.blackFrame);
                // The frame is removed from layout once its own fade finishes, independently of
                // the photo slide.
                blackFrame.setVisibility(View.GONE);
            }
        });
        
        black.startAnimation(anim);
        int pos = position - 1;
        if (pos < 0)
            pos = 0;

        loadPhoto(pos);

        anim = AnimationUtils.loadAnimation(activity, R.anim.anim_view_center_right);
        anim.setDuration(animDuration);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Moving position only here, after the prefetch, means displayPhoto below picks up
                // the cached file for the new index.
                --position;
                if (position < 0)
                    position = 0;
                displayPhoto(position);
            }
        });
        view.startAnimation(anim);
    }
    
    /**
     * Mirror of showPrevious going forward; it returns immediately on the last photo.
     */
    void showNext() {
        
        if (position + 1 >= photoPaths.size())
            return;
        
        final View view = photoView;
        View black = rootView.findViewById(R.id.blackFrame);
        black.setVisibility(View.VISIBLE);
        
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_view_right_center);
        anim.setDuration(animDuration);
        
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View blackFrame = rootView.findViewById(R.id.blackFrame);
                blackFrame.setVisibility(View.GONE);
            }
        });
        
        black.startAnimation(anim);
        int pos = position + 1;
        if (pos >= photoPaths.size())
            pos = photoPaths.size() - 1;

        loadPhoto(pos);

        anim = AnimationUtils.loadAnimation(activity, R.anim.anim_view_center_left);
        anim.setDuration(animDuration);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The photo is hidden before switching, so the old bitmap does not flash at the
                // end of the slide. displayPhoto shows it again once a cached file exists.
                photoView.setVisibility(View.INVISIBLE);
                ++position;
                if (position >= photoPaths.size())
                    position = photoPaths.size() - 1;
                displayPhoto(position);
            }
        });
        view.startAnimation(anim);
        
    }
    
    /**
     * Saves the cached file for currentPath to the gallery. The button changes only on success,
     * and any exception is swallowed, leaving the button as it was.
     */
    void saveCurrentPhoto() {
        try {
            String cachedPath = MediaCache.getAvatarPath(currentPath);
            if (cachedPath != null && PhotoViewer.saveImage(activity, cachedPath)) {
                updateSaveButton(true);
            }
        }
        catch (Throwable err) {
        }
    }
    
    void finishDownload(String url) {
        String current = null;
        synchronized (pendingUrls) {
            // Only the first matching entry is removed, so a URL marked twice stays pending until
            // it finishes twice.
            for (int i = 0; i < pendingUrls.size(); ++i) {
                current = pendingUrls.elementAt(i);
                if (current != null && current.equals(url)) {
                    pendingUrls.remove(current);
                    break;
                }
            }
        }
    }
    
    /**
     * The saved state disables the button with the alternate label and shows a success toast; the
     * unsaved state re-enables it with the normal label.
     */
    void updateSaveButton(boolean saved) {
        TextView btnSave = rootView.findViewById(R.id.buttonSave);
        if (saved) {
            btnSave.setText(R.string.save_image1);
            btnSave.setEnabled(false);
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.success));
        }
        else {
            btnSave.setText(R.string.save_image);
            btnSave.setEnabled(true);
        }

    }
    
    void markDownloading(String url) {
        synchronized (pendingUrls) {
            pendingUrls.add(url);
        }
    }
    
    /**
     * Resets the view's offset and the page title. It then shows the cached file for pos, or, when
     * the file is neither cached nor downloading, hides the photo and asks loadPhoto to fetch it.
     */
    void displayPhoto(int pos) {
        photoView.setX(0);
        photoView.setY(0);
        // The title is one-based: index 2 of 10 photos reads "3/10". It is set before the range
        // check, so it changes even for an invalid index.
        pageTitle.setText(String.format("%d/%d", pos + 1, photoPaths.size()));
        if (pos >= 0 && pos < photoPaths.size()) {
            String path = photoPaths.get(pos);
            final String url = path;
            currentPath = url;
            final String cachedPath = MediaCache.getAvatarPath(url);
            if (cachedPath != null) {
                // Requests a garbage collection before decoding another large bitmap.
                System.gc();
                View btnSave = rootView.findViewById(R.id.buttonSave);
                btnSave.setVisibility(View.VISIBLE);
                updateSaveButton(false);
                rootView.findViewById(R.id.blackFrame).setVisibility(View.INVISIBLE);
                photoView.setVisibility(View.VISIBLE);                
                Bitmap bmp = toBitmap(new File(cachedPath));
                // A failed decode leaves the previous bitmap on screen.
                if (bmp != null)
                    photoView.setImageBitmap(bmp);
            }
            else if (!isDownloading(url)) {
                View btnSave = rootView.findViewById(R.id.buttonSave);
                btnSave.setVisibility(View.INVISIBLE);
                photoView.setVisibility(View.INVISIBLE);                
                loadPhoto(pos);
            }
        }
    }



    /**
     * Returns the same root view as getView.
     */
    public View getContentView() {
        return rootView;
    }
}
