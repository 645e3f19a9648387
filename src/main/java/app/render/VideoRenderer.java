/*
 * Lifecycle contract that ThreadedRenderer implements: init creates the texture helper, setSize
 * and start bring up rendering, and an output surface can be attached or cleared while running.
 */
package app.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface VideoRenderer
{
    public void init();
    public void setSize(int width, int height);
    public void setOutputSurface(Surface surface);
    public void clearOutputSurface();
    public SurfaceTexture getSurfaceTexture();
    public void setRotation(int rotation);
    public void start();
    public void stop();
}
