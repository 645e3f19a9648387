/*
 * Holds the views of one record cell and fills them from a chat message's record. bind takes the
 * Record from the message's media field, or creates one from an id parsed from the first file URL.
 * It then requests the record's details from the server, while showing the thumbnail and duration
 * from the message. When the request answers, refreshInfo writes the name, caption and score from
 * the Record. A thumbnail tap passes that Record to the callback given to bind.
 */
package com.tortefen.mykara.chat.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import app.callbacks.ResultCallback;
import v9.AppConfig;
import app.util2.AppHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.chat.ChatMessage;

import app.util.UserNameSpans;
import app.util.TimeFormatter;
import app.model2.ServerApi2;
import app.model2.Record;
public class RecordCellView {
    FrameLayout coverFrame;
    TextView nameView, captionView;
    ImageView thumbnailView;
    ImageView cameraIcon;
    TextView durationView;
    TextView scoreView;

    UserNameSpans helper;
    Record performance;
    Context context;

    /**
     * Only looks views up; nothing shows data until bind is called.
     */
    public RecordCellView(View view, Context ctx) {
        context = ctx;
        helper = new UserNameSpans();
        coverFrame = view.findViewById(R.id.frCoverFeed);
        cameraIcon = view.findViewById(R.id.imgCameraIcon);

        nameView = view.findViewById(R.id.tvFNamerecord);
        scoreView = view.findViewById(R.id.tvScore);
        captionView = view.findViewById(R.id.tvFCaptionrecord);
        thumbnailView = view.findViewById(R.id.imgFThumbnailrecord);
        durationView = view.findViewById(R.id.tvDuration);
    }

    void refreshInfo() {
        nameView.setText(performance.name);
        // The caption is shown only when non-empty; bind hides it first, so an empty caption stays
        // hidden.
        if (performance.caption!=null && performance.caption.length()>0) {
            captionView.setText(performance.caption);
            captionView.setVisibility(View.VISIBLE);
        }

        // The null check allows a layout without a score view; a point of 0 or less hides it,
        // otherwise it reads e.g. "120 " followed by the score label.
        if(scoreView != null) {
            if (performance.point > 0) {
                String res = performance.point + " " + (context.getResources().getString(R.string.text_score));
                scoreView.setText(res);
                scoreView.setVisibility(View.VISIBLE);
            } else {
                scoreView.setVisibility(View.GONE);
            }
        }
    }

    public void bind(ChatMessage message, ResultCallback callback) {
        String url = message.getFileUrl(0);

        // The first file URL is parsed as a long and used as the record id when the message
        // carries no media yet.
        long id = AppHelper.parseLongSafe(url);

        if (message.media != null) {
            performance = message.media;
        } else {
            // Otherwise binds a fresh Performance holding just the id and stores it on the message, so
            // later code sees the same object this cell refreshes from.
            performance = new Record();
            performance.setId(id);
            message.media = performance;
        }

        // The callback ignores the item it receives; refreshInfo reads from the performance field
        // instead.
        ServerApi2.requestRecord(AppConfig.currentActivity, performance, new ServerApi2.ItemCallback() {
            @Override
            public void onItem(Record item, String message) {
                refreshInfo();
            }
        });
        // Hides any caption left from a previous bind; refreshInfo shows it again only when
        // non-empty.
        if(captionView!=null)
            captionView.setVisibility(View.GONE);
        String thumbUrl = message.getThumbUrl(0);
        // Glide is given the application instance, so this load is not bound to an activity's
        // lifecycle.
        Glide.with(BaseApplication.getInstance()).load(thumbUrl).apply(new RequestOptions().placeholder(R.drawable.ic_chat_record_thumb)).into(thumbnailView);
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onResult(null, 0, performance);
            }
        });
        durationView.setText(TimeFormatter.formatDuration(message.getDuration(0)));
    }
}
