/*
 * Shows the thumbnail of a chat message's first file in a frame sized to the image's shape. bind
 * shrinks the thumbnail to a hidden 50 dp placeholder and shows the loading view. It then uses a
 * cached file from MediaCache or asks MediaDownloader to fetch one. The download callback reports
 * 1 or 0 through the StatusCallback and draws only if the holder still shows the same message.
 * loadThumbnail reads the image bounds without decoding pixels, swaps width and height for rotated
 * images, computes the display size from the frame width and hands the file to Glide.
 */
package com.tortefen.mykara.chat.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.R;

import app.storage.MediaCache;
import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import audio.DisplayUtils;
import download.MediaDownloader;
import app.util2.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import imaging.ImageOrientation;
import app.chat.ChatMessage;
import app.util.ViewUtils;

import java.io.File;

public class RecordThumbnailHolder {


    View visibleFrame;
    TextView caption;
    ImageView thumbnail;
    ChatMessage message;
    Context context;
    StatusCallback callback;
    View loadingView;

    public RecordThumbnailHolder(View ctn, Context context, StatusCallback callback) {
        this.context = context;
        visibleFrame = ctn.findViewById(R.id.visibleFrame);
        this.callback = callback;
        caption = ctn.findViewById(R.id.tvFCaptionrecord);
        thumbnail = ctn.findViewById(R.id.imgFThumbnailrecord);
        thumbnail.setClipToOutline(true);

        loadingView = ctn.findViewById(R.id.loadingProgress);
    }

    /**
     * Returns with the loading view still visible when the file is missing or any size is 0.
     */
    void loadThumbnail(String path) {
        if (!FileUtils.fileExists(path)) {
            return;
        }
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the header, so outWidth and outHeight are filled without allocating a
            // bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int h = options.outHeight;
            int w = options.outWidth;

            if (ImageOrientation.isRotated(path)) {
                h = options.outWidth;
                w = options.outHeight;
            }

            int bw = visibleFrame.getWidth();
            // Before layout the frame width is 0, so three quarters of the screen width less 80 dp
            // is used instead, e.g. (1080 - 240) * 3 / 4 = 630 px.
            if (bw == 0) {
                bw = (int) (DisplayUtils.getScreenWidth() - ViewUtils.dpToPx(30+50));
                bw = bw * 3 / 4;
            }

            if (w == 0 || h == 0 || bw == 0)
                return;

            thumbnail.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();

            int maxHeight = (int) DisplayUtils.getScreenHeight() / 2;

            int height;
            int width;
            // Portrait images start at two thirds of bw and keep their ratio. With bw 630, a
            // 1000x3000 image gives 420x1260. Under a 960 px cap (half a 1920 px screen), the loop
            // shrinks both by 10% while height exceeds the cap: 378x1134, 340x1020, then 306x918.
            if (h > w) {

                width = (bw * 2) / 3;
                height = (width * h) / w;
                for (int i = 0; i < 5; i++) {
                    if (height > maxHeight) {
                        width = (int) (width * 0.9f);
                        height = (int) (height * 0.9f);
                    }
                }

            } else {
                // Landscape and square images use five sixths of bw, e.g. 525 px wide for bw 630,
                // with height from the ratio and no cap.
                width = (bw * 5) / 6;
                height = (width * h) / w;
            }
            lp.width = width;
            lp.height = height;
            thumbnail.setLayoutParams(lp);

            Glide.with(thumbnail.getContext()).load(Uri.fromFile(new File(path))).apply(new RequestOptions().placeholder( R.drawable.image_default2x)).into(thumbnail);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void bind(ChatMessage message) {
        this.message = message;
        String path = message.getFileUrl(0);
        if(loadingView!=null) {
            if (FileUtils.fileExists(path)) {
                // With the file present, the loading view shows only when retries is 1.
                if (message.retries == 1) {
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }
        // Looks up a local copy of the URL; null means it has to be downloaded.
        String cPath = MediaCache.findCachedPath(path);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
        lp.width = ViewUtils.dpToPx(50);
        lp.height = ViewUtils.dpToPx(50);
        thumbnail.setLayoutParams(lp);
        thumbnail.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        if (cPath == null) {
            MediaDownloader.getInstance().download(path, new ResultCallback() {
                @Override
                public void onResult(Object caller, int resultCode, Object result) {
                    String cpath = MediaCache.findCachedPath(path);
                    // Status is 1 when the download left a cached file and 0 otherwise, and it is
                    // reported even when the holder has moved on to another message.
                    callback.onStatus(cpath != null ? 1 : 0, null);
                    // The holder may have been rebound while downloading; the reference comparison
                    // skips drawing an image for a message no longer shown.
                    if (RecordThumbnailHolder.this.message == message) {
                        loadThumbnail(cpath);
                    }
                }
            });
        } else {
            loadThumbnail(cPath);
        }
    }
}
