/*
 * Floats heart images up a FrameLayout in bursts: start() opens a first spawn window and posts
 * spawnTask, which calls spawnHeart on the handler again and again. Inside a window each call adds
 * one randomly chosen heart near the bottom-right corner, animates it along a path from createPath
 * and records when it expires. Outside a window a call only reschedules, and once a window has
 * ended the next one opens 3–8.5 s later. Every call ends by removing expired hearts, and stop()
 * removes all of them and halts the loop by clearing the handler.
 */
package dranoren;

import android.content.Context;
import android.graphics.Path;
import android.os.Handler;
import android.widget.FrameLayout;

import com.tortefen.livekara.liveroom.flyinghearts.ViewHeart;
import com.tortefen.mykara.R;

import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

//--------------------------------------------------------------------------------
public class HeartFloater {
    /**
     * Hearts still on screen with their expiry times; spawnHeart adds to it and removeHearts takes
     * away.
     */
    Vector<FloatingHeart> hearts = new Vector<>();
    FrameLayout container;
    Random       random;
    Context      context;

    /**
     * One of these drawables is picked uniformly at random for each new heart.
     */
    int    heartImages[] = {
            R.drawable.heart_0_3,
            R.drawable.heart_1_3,
            R.drawable.heart_2_3,
            R.drawable.heart_3_3,
            R.drawable.heart_4_3,
            R.drawable.heart_5_3,
    };

    Handler  handler = new Handler();

    /**
     * Current spawn window in epoch milliseconds; hearts are only added while the clock lies
     * between these two values.
     */
    long     windowStart;
    long     windowEnd;

    class FloatingHeart {
        public ViewHeart view;
        public long      expireTime;

        public FloatingHeart(ViewHeart theView, long exp) {
            view = theView;
            expireTime = exp;
        }
    };

    //--------------------------------------------------------------------------------
    public HeartFloater(FrameLayout cont) {
        container = cont;
        random = new Random(System.currentTimeMillis());
        context = container.getContext();
    }

    //--------------------------------------------------------------------------------
    void spawnHeart() {
        // stop() sets the handler to null, so a call arriving after it does nothing.
        if (handler == null)
            return;
        // The continue only follows opening a new window at least 3000 ms ahead, so the second
        // pass normally lands in the wait branch, posts a 50 ms retry and breaks.
        while (true) {
            long now = System.currentTimeMillis();
            if (now < windowStart || now > windowEnd) {
                // not in window
                // If the window has expired, then
                // make the next spawn window
                if (windowEnd < now) {
                    // Next window opens 3000–8499 ms from now and stays open 1500–2499 ms; nextInt
                    // results of 2000 and 400 give a start 5000 ms ahead and a 1900 ms window.
                    windowStart = now + 3000 + random.nextInt(5500);
                    windowEnd = windowStart + 1500 + random.nextInt(1000);
                    continue;
                }
                // Before the window opens, check again every 50 ms.
                handler.postDelayed(spawnTask, 50);
                break;
            }

            ViewHeart heart = new ViewHeart(context);

            int index = random.nextInt(heartImages.length);
            heart.setImageResource(heartImages[index]);
            heart.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            container.addView(heart);
            // Same starting corner as createPath uses: 60 dp in from the right edge and 40 dp up
            // from the bottom.
            int startX = container.getWidth() - ViewUtils.dpToPx(60);
            int startY = container.getHeight() - ViewUtils.dpToPx(40);
            heart.setX(startX);
            heart.setY(startY);

            Path path = createPath();
            // createPath returns null while the container has no usable size, e.g. a width of 0
            // before layout; the view added above is then taken out again.
            if (path != null) {
                int duration = 3000 + random.nextInt(2500);
                heart.animateAlongPath(path, duration);

                // Expiry is the animation duration from now, so removeHearts drops the view at
                // about the time its path finishes.
                hearts.add(new FloatingHeart(heart, now + duration));
                // Next heart comes 50–649 ms later, so several hearts appear in one window.
                handler.postDelayed(spawnTask, 50+random.nextInt(600));
            } else {
                container.removeView(heart);
                handler.postDelayed(spawnTask, 50);
            }

            break;
        }

        // Runs on every pass, including the 50 ms polls, so an expired heart stays at most about
        // one scheduling interval.
        removeHearts(false);
    }

    // path ----------------------------------------
    Path createPath() {
        int startX = (int) (container.getWidth() - ViewUtils.dpToPx(60));
        int startY = (int) (container.getHeight() - ViewUtils.dpToPx(40));

        int width = (int) container.getWidth();
        // Each of the five stops rises by roughly one fifth of the container height.
        int height = (int) container.getHeight()/5;

        int maxHorizontal = width/3;

        if (maxHorizontal <= 0 || height <= 0)
            return null;

        Path path = new Path();
        int x = startX;
        path.moveTo(x, startY);
        final int numStops = 5;
        for (int i = 0; i < numStops; i++)
        {
            // One chance in four of moving right, otherwise left.
            int dir = random.nextInt(4) == 0 ? 1 : -1;
            int nextX = x + dir*random.nextInt(maxHorizontal);

            x = nextX;
            int topStop = height / 2;

            // Stop i sits between height/2 + i*height and 3*height/2 + i*height above the start;
            // with a 2000 px tall container (height 400), stop 0 is 200–599 px up and stop 4 is
            // 1800–2199 px up.
            int y = startY - topStop - i*height - random.nextInt(height);
            path.lineTo(x, y);
        }

        return path;
    }

    //--------------------------------------------------------------------------------
    Runnable spawnTask = new Runnable() {
        @Override
        public void run() {
            spawnHeart();
        }
    };

    //--------------------------------------------------------------------------------
    void removeHearts(boolean all) {
        long now = System.currentTimeMillis();
        ArrayList<FloatingHeart> kill = new ArrayList<>();
        // Candidates are gathered first and removed in a second loop, since removing from the
        // Vector while iterating it would throw ConcurrentModificationException.
        for(FloatingHeart heart : hearts) {
            // A heart counts as expired only once the clock is strictly past its expiry time.
            if (all || now-heart.expireTime > 0)
                kill.add(heart);
        }

        for(FloatingHeart heart : kill) {
            hearts.remove(heart);
            container.removeView(heart.view);
        }
    }

    public void start() {
        // The first window opens immediately and lasts 750–2749 ms.
        windowStart = System.currentTimeMillis();
        windowEnd = windowStart + random.nextInt(2000) + 750;

        // A fresh handler replaces the one cleared by stop(), so start() can follow stop().
        handler = new Handler();
        handler.postDelayed(spawnTask, 10);
    }

    //--------------------------------------------------------------------------------
    public void stop() {
        // Every heart is taken off, whether or not it has expired.
        removeHearts(true);

        handler.removeCallbacks(spawnTask);
        handler = null;
    }
}
