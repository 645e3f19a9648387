/*
 * Cycles the view's image through a list of drawable resource ids: a Runnable polls on a Handler
 * every 100 ms, adds up wall-clock time, and shows the next frame once that total passes
 * frameInterval.
 */
package com.tortefen.livekara.liveroom.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

public class FlashingButton extends AppCompatImageView {


    ArrayList<Integer> frames;
    int frameIndex;

    public FlashingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlashingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    Handler handler;
    Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!running)
                    return;

                long current = System.currentTimeMillis();
                elapsedTime += (current - lastTickTime);
                lastTickTime = current;
                if (elapsedTime > frameInterval) {
                    elapsedTime = 0;
                    // Advance and wrap: with three frames and frameIndex 2, next becomes 3, which
                    // is not below frames.size(), so it resets to 0 and the first frame is shown
                    // again.
                    int next = ++frameIndex;
                    if (next >= frames.size())
                        next = 0;
                    frameIndex = next;
                    setImageResource(frames.get(frameIndex));
                }
                // Rescheduling itself keeps the loop going; the early return when running is false
                // skips this and so ends the loop.
                handler.postDelayed(frameRunnable, 100);
            }catch (Throwable tt){

            }
    }
    };

    long lastTickTime;
    long elapsedTime = 0;
    long frameInterval = 0;
    boolean running = true;
}
