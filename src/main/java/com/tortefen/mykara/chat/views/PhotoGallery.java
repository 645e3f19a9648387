/*
 * Builds one horizontal strip of square photo cells for a chat message's attachments inside a
 * given container, and reports taps through one ResultCallback. The constructor does all the work.
 * It sizes the container from the screen width, inflates one cell per attachment and starts a
 * Glide load for each URL. A tap reports code 1 with a JSON object holding the message and the
 * attachment index. A long press reports code 2 with the pressed view, whose tag is the message.
 */
package com.tortefen.mykara.chat.views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tortefen.mykara.R;

import app.callbacks.ResultCallback;
import audio.DisplayUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.json.SafeJsonObject;
import app.chat.ChatMessage;
import app.util.ViewUtils;

public class PhotoGallery {

    View container;
    LinearLayout photosLayout;
    ResultCallback listener;

    public PhotoGallery(final ChatMessage message, FrameLayout ctn, ResultCallback listener) {
        this.listener = listener;
        container = ctn;
        photosLayout = ctn.findViewById(R.id.lnPhotos);
        // Clears cells left by an earlier bind of the same container, so reusing it does not stack
        // old photos in front of the new ones.
        photosLayout.removeAllViews();
        int cellSize = 0;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ctn.getLayoutParams();
        // Width for the strip is the screen width less 80 dp; e.g. a 1080 px screen at 3x density
        // gives 1080 - 240 = 840 px.
        float screenWidth = DisplayUtils.getScreenWidth() - ViewUtils.dpToPx(30+50);

        layoutParams.width = (int) screenWidth;
        // Cells are square with side width / 2.5, so the 840 px example gives 336 px cells with
        // about two and a half visible; the container height is set to the same side.
        cellSize = (int) (screenWidth / 2.5f);
        layoutParams.height = cellSize;
        ctn.setLayoutParams(layoutParams);

        for (int i = 0; i < message.getAttachmentCount(); i++) {
            String url = message.getFileUrl(i);
            View cell = LayoutInflater.from(photosLayout.getContext()).inflate(R.layout.chat_cell_photo, null);
            ImageView img = cell.findViewById(R.id.imgView);
            cell.setLayoutParams(new LinearLayout.LayoutParams(cellSize,cellSize));
            photosLayout.addView(cell);
            Glide.with(ctn.getContext()).load(url).apply(new RequestOptions()).into(img);
            // Copied into a final local so each click listener reports the index of its own cell,
            // not a value shared by the loop.
            final int finalI = i;
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SafeJsonObject opts = new SafeJsonObject();
                    opts.putSafe(message, "message");
                    opts.putInt(finalI, "index");
                    PhotoGallery.this.listener.onResult(null, 1, opts);
                }
            });
            cell.setTag(message);
            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PhotoGallery.this.listener.onResult(null, 2, view);
                    return true;
                }
            });
        }
    }
}
