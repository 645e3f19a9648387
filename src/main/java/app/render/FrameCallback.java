/*
 * Receives one read-back Bitmap after ThreadedRenderer presents a frame.
 */
package app.render;

import android.graphics.Bitmap;

public interface FrameCallback
{
    void onFrameReady(Bitmap bitmap);
}
