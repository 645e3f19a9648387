/*
 * Runs a dedicated thread that owns an EGL context and copies each frame arriving on the
 * TextureRenderer's SurfaceTexture to an offscreen surface. When a window surface is attached, it
 * draws the frame there as well, and between frames it runs queued render tasks. Call init before
 * start so textureHelper exists; start then blocks until run has created the context and set up
 * the helper, signalled through frameSemaphore. lock guards windowSurface, the frame-flag handoff
 * from onFrameAvailable and the thread handle, so attaching or clearing the output surface cannot
 * overlap a draw. stop clears running and interrupts the thread, whose finally block releases GL
 * resources on that same thread.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import capture.PixelReader;
import egl.EglSurface;
import support.RateLimiter;
import texture.TextureRenderer;

public class ThreadedRenderer implements VideoRenderer, Runnable, SurfaceTexture.OnFrameAvailableListener
{
    private Thread thread = null;

    private int width;
    private int height;

    /**
     * Set under lock by onFrameAvailable on the thread the SurfaceTexture delivers on, and cleared
     * by the render loop when it takes the frame.
     */
    private boolean frameAvailable = false;
    /**
     * volatile because stop writes it from the caller's thread while run polls it on every pass.
     */
    private volatile boolean running = true;
    private boolean initialized = false;
    /**
     * Belongs to the render thread: run creates it and makes it current, and run's finally block
     * releases it. setOutputSurface passes it as the context to build the window surface against.
     */
    private EglSurface glContext = null;
    private EglSurface windowSurface = null;

    private final Context context;
    private TextureRenderer textureHelper = null;

    /**
     * Starts with no permits; run releases one after setup, and start waits for it.
     */
    private final Semaphore frameSemaphore = new Semaphore(0);
    /**
     * Only run takes from this queue.
     */
    private final BlockingQueue<QueueItem> taskQueue = new LinkedBlockingQueue<>();

    private FrameCallback frameCallback;

    private final Object lock = new Object();

    /**
     * When set, the loop applies flipEnabled to textureHelper on a pass with no queued task, then
     * clears the flag.
     */
    private boolean rotationPending = false;

    private boolean flipEnabled = false;

    private int frameRate = 30;

    /**
     * Throttles the loop to frameRate; stop resets it so a restart begins without carried-over
     * timing.
     */
    private RateLimiter frameLimiter = new RateLimiter();

    public ThreadedRenderer(Context context)
    {
        this.context = context;
    }

    private void releaseGlContext()
    {
        if(glContext != null)
        {
            glContext.release();
            glContext = null;
        }
    }

    @Override
    public void init()
    {
        // The guard makes repeated init calls keep the same TextureRenderer and its
        // SurfaceTexture.
        if(!initialized)
            textureHelper = new TextureRenderer();
        initialized = true;
    }

    @Override
    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setOutputSurface(Surface surface)
    {
        synchronized(lock)
        {
            // glContext is created only inside run, so this has to follow start for the window
            // surface to share the render thread's context; before that, glContext is null.
            windowSurface = new EglSurface(surface, glContext);
        }
    }

    @Override
    public void clearOutputSurface()
    {
        // Releasing under lock means the render loop never draws to a surface that is being torn
        // down.
        synchronized(lock)
        {
            if(windowSurface != null)
            {
                windowSurface.release();
                windowSurface = null;
            }
        }
    }

    public void setFrameRate(int frameRate)
    {
        this.frameRate = frameRate;
    }

    @Override
    public SurfaceTexture getSurfaceTexture()
    {
        // textureHelper is null until init runs.
        return textureHelper.getSurfaceTexture();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        synchronized(lock)
        {
            frameAvailable = true;
            // Nothing in this class waits on lock; the render loop polls frameAvailable instead.
            lock.notifyAll();
        }
    }

    @Override
    public void run()
    {
        // Drops any context left from an earlier run. The new context has to be current on this
        // thread before setup issues GL calls.
        releaseGlContext();
        glContext = new EglSurface();
        glContext.makeCurrent();
        textureHelper.setup(context, width, height, width, height);
        textureHelper.getSurfaceTexture().setOnFrameAvailableListener(this);
        // Unblocks start only once the helper and the frame listener are in place.
        frameSemaphore.release();

        try
        {
            while(running)
            {
                // While the limiter returns true the whole pass is skipped, so no frames or tasks
                // are handled until it stops doing so.
                if(frameLimiter.tryAcquire(frameRate))
                    continue;

                if(frameAvailable)
                {
                    // Cleared before drawing, so a frame that arrives during this draw sets the
                    // flag again and is picked up on the next pass.
                    frameAvailable = false;
                    glContext.makeCurrent();
                    // Latches the newest image and draws it first into the offscreen context
                    // surface, then again into the window surface below.
                    textureHelper.updateTexImage();
                    textureHelper.prepare();
                    textureHelper.draw(width, height, false);
                    glContext.swapBuffers();

                    // Held for the whole window draw, so setOutputSurface or clearOutputSurface
                    // cannot replace the surface mid-frame.
                    synchronized(lock)
                    {
                        if(windowSurface != null)
                        {
                            windowSurface.makeCurrent();
                            textureHelper.draw(width, height, false);

                            // present the frame with the surface texture's timestamp
                            long timestamp = textureHelper.getSurfaceTexture().getTimestamp();
                            windowSurface.setPresentationTime(timestamp);
                            windowSurface.swapBuffers();

                            if(frameCallback != null)
                            {
                                // Reads pixels while the window surface just swapped is still
                                // current. The callback is then cleared, so it fires for one frame
                                // only.
                                Bitmap bitmap = PixelReader.readBitmap(width, height, width, height);
                                frameCallback.onFrameReady(bitmap);
                                frameCallback = null;
                            }
                        }
                    }
                }

                // Only this thread takes from the queue, so after a non-empty check take does not
                // block. Only one task runs per pass, so frames keep being drawn between tasks.
                if(!taskQueue.isEmpty())
                {
                    QueueItem item = taskQueue.take();
                    textureHelper.runTask(item.getCount(), item.getPayload());
                }
                else if(rotationPending)
                {
                    // A pending flip waits until the task queue is empty.
                    textureHelper.setFlip(flipEnabled);
                    rotationPending = false;
                }
            }
        }
        catch(InterruptedException e)
        {
            // stop wakes a blocked take by interrupting. Restoring the flag ends the loop, and the
            // finally block then cleans up.
            Thread.currentThread().interrupt();
        }
        finally
        {
            // Releases GL objects on the thread whose context created them, even when the loop
            // exits through an exception.
            textureHelper.release();
            releaseGlContext();
        }
    }

    @Override
    public void setRotation(int rotation)
    {
        // Runs on the caller's thread, not the render thread.
        textureHelper.setRotation(rotation);
    }

    @Override
    public void start()
    {
        synchronized(lock)
        {
            // A fresh Thread each time, since a Thread cannot be restarted; running is set true
            // again after an earlier stop.
            thread = new Thread(this);
            running = true;
            thread.start();
            // Waits until run has released the semaphore after setup.
            frameSemaphore.acquireUninterruptibly();
        }
    }

    @Override
    public void stop()
    {
        synchronized(lock)
        {
            // Cleared first so the loop also ends when the interrupt lands outside take.
            running = false;
            if(thread != null)
            {
                thread.interrupt();
                try
                {
                    // Waits at most 100 ms; the handle is dropped afterwards whether or not the
                    // thread has finished.
                    thread.join(100);
                }
                catch(InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                thread = null;
            }
            frameLimiter.reset();
        }
    }
}
