/*
 * Makes several Player instances play as one, using the master player's elapsed time as the shared
 * clock and seeking the other players toward it when they drift apart. start() launches a
 * background thread that posts onTick() to the handler about every 30 ms. onTick moves the
 * controller from buffering to running, pauses players while any of them buffers, reports progress
 * and schedules drift syncs. The state int is shared between that thread, the handler's thread and
 * callers, and stop() sets stopRequested, then waits up to about two seconds for the thread to set
 * state 10. The fields syncCooldown, pendingSeeks and lastSyncTime limit how often seeks happen.
 */
package app.playback;

import android.os.Handler;

import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.players.DirectLinkPlayer;
import com.tortefen.mykara.recorder.players.DirectVideoPlayer;
import com.tortefen.mykara.recorder.views.OverlayView;
import com.tortefen.mykara.recorder.views.RecorderView;

import app.audio2.SuperpoweredAudioIO;
import app.model2.Record;
import app.util.CountingThread;
import app.util.TaggedRunnable;
import app.util2.AppHelper;

import java.util.Vector;

/**
 * Implements Player itself, so it can be driven like a single player; its status methods report
 * the controller's own state, not any member player's.
 */
public class PlaybackController implements Player {
    PlaybackListener eventListener;
    Handler handler;
    /**
     * Read and written by the tick thread, the handler's thread and callers, hence volatile;
     * stop() polls it until it reads 10.
     */
    volatile int state;  // 3 buffering, 5 running, 6 pausing, 9 stopping, 10 stopped, 99 error
    OverlayView overlayView;
    /**
     * Every player driven together, including the master; only players in this list are started,
     * paused, synced and stopped.
     */
    Vector<Player> players = new Vector<>();
    /**
     * Players that are dropped from players when they fail during buffering, instead of putting
     * the whole playback into error; membership is tested with equals through Vector.contains.
     */
    Vector<Player> optionalPlayers = new Vector<>();
    /**
     * Clock source whose elapsed time the other players are seeked to; while null, getMasterTime
     * returns 0 and seekToSeconds does nothing.
     */
    Player masterPlayer;
    String errorMessage;
    /**
     * Compared with RecorderView.MODE_RECORD to choose sync thresholds.
     */
    int displayMode;
    boolean looping = false;     // should playback be repeated forever until stopped
    ProgressListener progressListener;
    Record song;
    CountingThread tickThread;
    /**
     * Body of the tick thread: it posts onTick to the handler every 30 ms until stopRequested is
     * set or destroy() clears handler, then sets state 10 so that stop() can stop waiting.
     */
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (!stopRequested) {
                    // Reads handler once into a local, because destroy() can null the field from
                    // another thread between the check and the post.
                    Handler tickHandler = handler;
                    if (tickHandler == null) {
                        break;
                    }
                    try {
                        tickHandler.post(new TaggedRunnable("ticktick", new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onTick();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // The sleep sits outside the inner try, so an interruption ends the loop
                    // through the outer catch.
                    Thread.sleep(30);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Reached on every exit path, including interruption; this is the value stop() polls
            // for.
            state = 10;
            AppHelper.logError("KaraPlaybackController: stopped onTick thread");
            tickThread = null;
        }
    };

    /**
     * Sync passes still owed: beginSeek sets 2, seekToSeconds and detected drift set 1, and each
     * pass run from onTick takes one away.
     */
    int pendingSeeks;
    volatile boolean stopRequested;
    int lastState = 0;
    long lastStateChangeTime = 0;
    long syncCooldown = 0;   // cooldown time in ms to process sync/seek/pause...
    /**
     * 0 means no sync since the last seekToSeconds, which tightens the sync threshold to 0.1 s and makes
     * the next pass due at once.
     */
    long lastSyncTime;
    long lastTickTime = 0;  // always timestamp when latest onTick executed, for considering the `syncCooldown`
    /**
     * Reset to 0 by start(); onTick reports progress when more than 500 ms separate the current
     * time from this value.
     */
    long lastOverlayTime = 0;
    int tickCount = 0;
    int driftChecks = 0;
    /**
     * Receives the master's elapsed time and duration, in seconds, from onTick.
     */
    public interface ProgressListener {
        void onProgress(float seconds, float duration);
    }
    /**
     * Must be called on a thread with a Looper, because new Handler() binds to the calling
     * thread's looper; onTick and overlay updates then run on that thread.
     */
    public PlaybackController(PlaybackListener listener) {
        handler = new Handler();
        state = 0;
        eventListener = listener;
    }

    /**
     * Debounces overlay updates: a state change only records the time, and the overlay gets the
     * state on a later call once that state has held for more than 400 ms. For example, a change
     * from 3 to 5 restarts the clock, and 5 still held 450 ms later is pushed.
     */
    void refreshOverlay() {
        if (state != lastState) {
            lastState = state;
            lastStateChangeTime = System.currentTimeMillis();
            AppHelper.logError("KaraController: wait for more signal before updating overlay");
        } else {
            // cooldown period? don't immediately refresh overlay?
            long duration = System.currentTimeMillis() - lastStateChangeTime;
            if (duration > 400 && handler != null) {
                // On the main looper the view is set directly; from any other thread the update is
                // posted to handler.
                if (AppHelper.isMainLooper()) {
                    try {
                        if (handler != null && overlayView != null) {
                            overlayView.setState(state);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else {
                    handler.post(new TaggedRunnable("updateOverlayControlState", new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (handler != null && overlayView != null) {
                                    overlayView.setState(state);
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }));
                }

            } else {
                AppHelper.logError("KaraController: wait for more signal before updating overlay");
            }
        }
    }

    /**
     * Adds the player to the synced set; with isMaster it also becomes the clock, replacing any
     * earlier master, which stays in players.
     */
    public void addPlayer(Player player, boolean isMaster) {
        players.add(player);
        if (isMaster) {
            masterPlayer = player;
        }
    }

    /**
     * Only marks a player as removable on error; it also needs addPlayer to take part in playback.
     */
    public void addOptionalPlayer(Player player) {
        optionalPlayers.add(player);
    }

    /**
     * Runs only in state 5 and seeks each non-master player whose gap from the master time exceeds
     * a threshold.
     */
    void syncPlayers() {
        if (state != 5) return;
        boolean didSeek = false;
        float master = getMasterTime();
        for (Player player : players) {
            if (player == masterPlayer) continue;
            float elapsed = player.getElapsedTimeInSeconds();
            float delta = master - elapsed;
            AppHelper.logError("seek sync: " + player.name() + " delta=" + delta + " elapsed=" + player.getElapsedTimeInSeconds());
            // Direct link and video players use 0.15 s while the master is under 5 s and 0.3 s
            // after that; other players use 0.1 s outside record mode, and in record mode 0.15 s,
            // or 0.5 s once the master value exceeds 3000.
            float threshold = 0.15f;
            if (player instanceof DirectLinkPlayer || player instanceof DirectVideoPlayer) {
                if (getMasterTime()  < 5) {
                    threshold = 0.15f;
                } else {
                    threshold = 0.3f;
                }
            } else {
                if (displayMode == RecorderView.MODE_RECORD) {
                    if (master > 3000) {
                        threshold = 0.5f;
                    }
                } else {
                    threshold = 0.1f;
                }
            }
            // Right after seekToSeconds, lastSyncTime is 0, so every player gets the tight 0.1 s
            // threshold.
            if (lastSyncTime == 0) {
                threshold = 0.1f;
            }
            if (Math.abs(delta) > threshold) {
                AppHelper.logError("KaraPlaybackController: player:" + player.name() + " is running=" + player.isRunning());
                AppHelper.logErrorWithTag("KaraPlaybackController", String.format("seek: %s from: %.3f to %.3f DELTA=%.3f", player.name(), elapsed, master, delta));
                // Aims 50 ms past the master. For example, a non-direct player outside record mode
                // at 12.10 s with the master at 12.40 s has a delta of 0.30, which is over 0.1, so
                // it is sent to 12.45 s.
                player.seekToSeconds(master + 0.05f);
                didSeek = true;
            }
        }
        // Any seek arms a 100 ms cooldown, so onTick skips the following ticks while the followers
        // settle.
        if (didSeek) {
            lastSyncTime = System.currentTimeMillis();
            syncCooldown = 100;
            AppHelper.logError("KaraController didSync");
        }
    }

    /**
     * Returns the largest absolute gap in seconds between the master and any other player, or 0
     * when there are no other players.
     */
    float computeMaxDrift() {
        float master = getMasterTime();
        float maxDrift = 0;
        driftChecks += 1;
        for (Player player : players) {
            if (player == masterPlayer) continue;
            float elapsed = player.getElapsedTimeInSeconds();
            float drift = master - elapsed;
            if (Math.abs(drift) > maxDrift) {
                maxDrift = Math.abs(drift);
            }
        }
        return maxDrift;
    }



    /**
     * Nulling handler first makes the tick thread leave its loop and makes pause() do nothing; the
     * players are then destroyed and the list emptied.
     */
    @Override
    public void destroy() {
        try {
            handler = null;
            destroyPlayers();
            masterPlayer = null;
            song = null;
            AppHelper.logError("KaraPlaybackController destroy");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns 0 while no master is set, so sync and progress checks then see time 0.
     */
    float getMasterTime() {
        if (masterPlayer != null) {
            return masterPlayer.getElapsedTimeInSeconds();
        } else {
            return 0f;
        }
    }
    @Override
    public boolean isPausing() {
        return state == 6;
    }

    /**
     * Only logs when the garbage collector reclaims the controller.
     */
    @Override
    protected void finalize() throws Throwable {
        AppHelper.logError("KaraPlaybackController released");
        super.finalize();
    }

    @Override
    public boolean hasError() {
        return state == 99;
    }

    /**
     * True only when every player reports buffered, and also true for an empty list.
     */
    @Override
    public boolean isBuffered() {
        for (Player  player : players) {
            if (!player.isBuffered()) return false;
        }
        return true;
    }

    @Override
    public boolean isBuffering() {
        return state == 3;
    }

    @Override
    public boolean isRunning() {
        return state == 5;
    }

    /**
     * An error (99) counts as stopped, so stop() returns early in either state.
     */
    @Override
    public boolean isStopped() {
        return (state == 10 || state == 99);
    }

    /**
     * Seeks only the master; the other players catch up in the next sync pass, which is due at
     * once because lastSyncTime 0 clears the 3000 ms gap.
     */
    @Override
    public void seekToSeconds(float seconds) {
        if (masterPlayer != null) {
            masterPlayer.seekToSeconds(seconds);
            pendingSeeks = 1;
            lastSyncTime = 0;
        }
    }

    /**
     * Forwards the same window to every player.
     */
    @Override
    public void setSyncWindow(int state, int ms) {
        for (Player player : players) {
           player.setSyncWindow(state, ms);
        }
    }

    /**
     * Reads song.duration, so setSong must have been called first.
     */
    @Override
    public float getDurationInSeconds() {
        return (float) song.duration;
    }

    @Override
    public float getElapsedTimeInSeconds() {
        return getMasterTime();
    }

    @Override
    public String getErrorString() {
        return errorMessage;
    }

    /**
     * Drops both listeners and releases each player, but leaves the players in the list.
     */
    @Override
    public void release() {
        progressListener = null;
        eventListener = null;
        for (Player player : players) {
            player.release();
        }
    }

    /**
     * Does nothing after destroy(). The players are paused and the state set to 6 only from
     * buffering or running, while the overlay refresh 100 ms later is posted in any state.
     */
    @Override
    public void pause() {
        if (handler == null) {
            return;
        }
        if (state == 3 || state == 5) {
            for (Player player : players) {
                player.pause();
            }
            state = 6;
            AppHelper.logError("KaraController set player as PAUSING 2");
        }
        handler.postDelayed(new TaggedRunnable("pause", new Runnable() {
            @Override
            public void run() {
                try {
                    overlayView.setState(state);
                } catch (Throwable t) { }
            }
        }), 100);
    }

    /**
     * Sets state 6 without touching the players; a later tick that reaches the state checks pauses
     * any player still running.
     */
    public void markPausing() {
        state = 6;
    }

    /**
     * Goes back to buffering and resumes every player, and beginSeek owes two sync passes. It does
     * not start a tick thread, so start() must have run first for onTick to advance the state.
     */
    @Override
    public void resume() {
        beginSeek();
        state = 3;
        AppHelper.logError("KaraController resume _state = Const.STATE_BUFFERING");
        for (Player player : players) {
            player.resume();
        }
        handler.postDelayed(new TaggedRunnable("resume", new Runnable() {
            @Override
            public void run() {
                try {
                    overlayView.setState(state);
                } catch (Throwable t) { }
            }
        }), 100);
    }

    /**
     * Clears the error, the stop flag and the throttles, enters buffering and starts a new tick
     * thread on every call. Each player is then started, with the master first rewound to 0 if it
     * has advanced. A player that throws is logged and the rest still start.
     */
    @Override
    public void start() {
        beginSeek();
        errorMessage = null;
        stopRequested = false;
        syncCooldown = 0;
        lastTickTime = 0;
        lastOverlayTime = 0;
        state = 3;
        tickThread = new CountingThread(tickRunnable);
        tickThread.start();
        AppHelper.logErrorWithTag("KaraPlaybackController", "START() calling");
        for (Player player : players) {
            try {
                if (player == masterPlayer) {
                    if (masterPlayer.getElapsedTimeInSeconds() > 0) {
                        AppHelper.logErrorWithTag("KaraPlaybackController", "seek master to 0");
                        player.seekToSeconds(0);
                    }
                }
                AppHelper.logErrorWithTag("KaraPlaybackController", "player: " + player.name() + " clock: " + player.getElapsedTimeInSeconds());
                player.start();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * The order matters: the listener is captured before release() clears it, the players are
     * paused, the tick thread is asked to stop and awaited, the players are stopped, and onStopped
     * is posted. It returns at once when already stopped or in error.
     */
    @Override
    public void stop() {
        if (state == 10 || state == 99) {
            return;
        }
        final PlaybackListener listener = eventListener;
        release();
        pause();

        // Waits only when a tick thread may be running: state 0 means start() never ran, and 9
        // means a stop is already under way.
        if (state != 0 && state < 9) {
            stopRequested = true;
            state = 9;
            // wait for thread to stop
            try {
                int count = 0;
                // Polls every 100 ms for the thread's exit, which sets 10; after 21 polls, about
                // 2.1 s, it moves on anyway.
                while (state != 10) {
                    Thread.sleep(100);
                    count += 1;
                    if (count > 20) {
                        // give up waiting, just keep going
                        break;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        AppHelper.logError("KaraPlaybackController: onTick thread is stopped.");

        for (Player player : players) {
            try {
                player.stop();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Set in every case, so isStopped is true even when the wait gave up.
        state = 10;

        // On the handler's thread, the overlay receives the final state and is dropped before the
        // captured listener gets onStopped.
        handler.post(new TaggedRunnable("stopX", new Runnable() {
            @Override
            public void run() {
                if (overlayView != null) {
                    overlayView.setState(state);
                    overlayView = null;
                }
                AppHelper.logError("KaraPlaybackController: stopped.");
                if (listener != null) {
                    listener.onStopped(PlaybackController.this);
                }
            }
        }));
    }

    public void setOverlayView(OverlayView overlayView) {
        this.overlayView = overlayView;
    }

    public void setEventListener(PlaybackListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setSong(Record song) {
        this.song = song;
    }

    /**
     * Removes by equals through Vector.remove; masterPlayer and optionalPlayers are left as they
     * are.
     */
    public void removePlayer(Player player) {
        players.remove(player);
    }

    /**
     * Posted so that players resume on the handler's thread. Each player not yet running gets a
     * 1000 ms window for state 5 first, which in VirtualSelfiePlayer keeps the resulting onPlaying
     * from reaching its listener.
     */
    void startPlayers() {
        handler.post(new TaggedRunnable("startPlayers", new Runnable() {
            @Override
            public void run() {
                try {
                    for (Player player : players) {
                        if (!player.isRunning()) {
                            player.setSyncWindow(5, 1000);
                            player.resume();
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }));
    }
    /**
     * Runs on the handler's thread about every 30 ms, in this order: cooldown gate, overlay and
     * progress updates, activity checks that force pausing, then the branch for the current state.
     * Each early return skips the rest of the tick.
     */
    void onTick() {

        tickCount += 1;

        long now = System.currentTimeMillis();
        long lastTime = lastTickTime;
        lastTickTime = now;
        // The cooldown drains by real elapsed time. For example, 300 ms with 30 ms ticks makes
        // about ten ticks return here, and the tick that brings it to zero or below carries on.
        if (syncCooldown > 0) {
            syncCooldown -= (now - lastTime);
            if (syncCooldown > 0) {
                return;
            }
        }

        // refreshOverlay is called only when the overlay disagrees with the controller, so the 400
        // ms debounce applies.
        if (overlayView != null && overlayView.getState() != state) {
            refreshOverlay();
        }

        // masterPlayer must be set by this point, because its clock feeds both the listener and
        // the overlay.
        if ((now - lastOverlayTime) > 500) {
            if (progressListener != null) {
                progressListener.onProgress(masterPlayer.getElapsedTimeInSeconds(), masterPlayer.getDurationInSeconds());
            }

            if (overlayView != null) {
                double duration = song.duration;
                // The negated test also catches NaN: a duration that is not positive or not a
                // number falls back to the master's duration.
                if (!(song.duration > 0)) {
                    duration = masterPlayer.getDurationInSeconds();
                }
                overlayView.setProgress(masterPlayer.getElapsedTimeInSeconds(), (float) duration);
            }
        }

        // A null PlayerActivity instance keeps the controller in 6 and skips everything after
        // this, on every tick.
        PlayerActivity inst = PlayerActivity.getInstance();

        // paused activity, don't continue ...
        if (inst == null) {
            markPausing();
            return;
        }

        // enter paused state when activty is paused
        if (inst.isPaused() || inst.isOverlayVisible() || inst.inCall) {
            // While the activity is paused, shows its overlay or is in a call, buffering or
            // running becomes 6; in other states the tick goes on.
            if (state == 3 || state == 5) {
                markPausing();
                return;
            }
        }

        // In buffering, the controller goes straight to running if every player already runs.
        // Otherwise, once no player is buffering, it goes to running with a 1000 ms cooldown and
        // resumes the players that are not running.
        if (state == 3) {
            // check for playing and buffered
            boolean allRunning = true;
            for (Player player : players) {
                if (!player.isRunning()) {
                    allRunning = false;
                }
            }
            if (allRunning) {
                state = 5;
                return;
            }

            // we are switching from Buffering to running.
            boolean allBuffered = true;
            for (Player player : players) {
                if (player.isBuffering()) {
                    allBuffered = false;
                } else if (player.hasError()) {
                    // if player is optionable, we still want to play ...
                    AppHelper.logError("KaraController player " + player.name() + " is ERROR");
                    // An optional player in error is dropped from players and the tick ends;
                    // errors from other players are handled below.
                    if (isOptionalPlayer(player)) {
                        players.remove(player); // remove from the game
                        return;
                    }
                }
            }
            // A player in error does not count as buffering, so it does not hold this step back;
            // the running branch then stops everything because of that error.
            if (allBuffered) {
                state = 5;
                syncCooldown = 1000;
                AppHelper.logError("KaraController all are ready, now startPlayers");
                startPlayers();
            } else {
                // While still buffering, any running player is paused with a state 6 window and a
                // 300 ms cooldown, and any player error moves the controller to 99 with that
                // player's message.
                for (Player player : players) {
                    if (player.isRunning()) {
                        AppHelper.logError("KaraController is BUFFERING but player: " + player.name() + " is Running, pause it");
                        player.setSyncWindow(6, 1000);
                        player.pause();
                        syncCooldown = 300;
                    }
                    if (player.hasError()) {
                        AppHelper.logError("KaraController is BUFFERING but player: " + player.name() + " has an error");
                        state = 99;
                        errorMessage = player.getErrorString();
                    }
                }
            }
        } else if (state == 5) {
            // Past 10 s, if any player has under 1.3 s left, all players seek to 0.1 s and a 1000
            // ms cooldown follows. For example, durations of 180 and 181 s at 178.8 s elapsed
            // leave 1.2 s, so all of them loop.
            if (looping == true && masterPlayer.getElapsedTimeInSeconds() > 10) {  // check whether to repeat ...
                float leftTime = 10000;
                for (Player player : players) {
                    float remaining = player.getDurationInSeconds() - player.getElapsedTimeInSeconds();
                    if (remaining < leftTime) {
                        leftTime = remaining;
                    }
                }
                if (leftTime < 1.3) {
                    syncCooldown = 1000;
                    for (Player player : players) {
                        AppHelper.logError("looping: seek " + player.name());
                        player.seekToSeconds(0.1f);
                    }
                    return;
                }
            }
            // Players are checked in order. A stopped or failed player stops the whole controller,
            // a pausing one pauses all and returns to buffering, a buffering one pauses the others
            // and returns to buffering, and a buffered but idle one is started.
            for (Player player : players) {
                if (player.hasError() || player.isStopped()) {
                    AppHelper.logError("KaraController is RUNNING but player: " + player.name() + " is stopped => stop all");
                    errorMessage = player.getErrorString();
                    if (errorMessage != null) {
                        AppHelper.logError("KaraController is RUNNING but player: " + player.name() + " has error: " + errorMessage);
                    }
                    stop();
                    // stop() has already set 10; this turns it into 99 when the player gave an
                    // error message.
                    state = errorMessage == null ? 10 : 99;
                    break;
                } else if (player.isPausing()) {
                    pause();
                    // Overwrites the 6 set by pause() with 3, so the buffering branch resumes
                    // everyone once none is buffering.
                    state = 3;
                    AppHelper.logError("KaraController set player as PAUSING 1");
                } else if (player.isRunning()) {
                } else if (player.isBuffering()) {
                    // pauseOthers sets 6 and this overwrites it with 3 so that buffering is waited
                    // out; the 300 ms cooldown gives the paused players time to settle.
                    pauseOthers(player);
                    state = 3;
                    syncCooldown = 300;
                    refreshOverlay();
                    AppHelper.logError("KaraController is RUNNING but player: " + player.name() + " is BUFFERING => pause all");
                    break;
                } else if (player.isBuffered()) {
                    beginSeek();
                    player.start();
                    AppHelper.logError("KaraController is RUNNING but player: " + player.name() + " is BUFFERED => just start it");
                }
            }


            // Checked again because the loop above may have moved the controller out of running.
            if (isRunning()) {
                // check whether we need to sync for drifts
                float drift = computeMaxDrift();
                boolean isLongDrift = false;
                if (displayMode == RecorderView.MODE_RECORD) {
                    // During the first 7 s of master time every tick counts as drift; after that,
                    // only a drift over 0.35 s does.
                    isLongDrift = (getMasterTime() < 7) ? true : (drift > 0.35f);
                } else {
                    isLongDrift = (getMasterTime()  < 7) ? true : (drift > 0.35f);
                }
                // Drift only sets pendingSeeks to 1, so the seek waits for the throttle below; the
                // audio IO player's clock is looked up only for the log line.
                if (isLongDrift) {
                    pendingSeeks = 1;
                    // will happen later!
                    float audioTime = 0;
                    // look for reference ...
                    for (Player player : players) {
                        if (player instanceof SuperpoweredAudioIO) {
                            audioTime = player.getElapsedTimeInSeconds();
                            break;
                        }
                    }
                    AppHelper.logError(String.format("seek clock: audio/master=%.3f/%.3f; delta=%.3f", audioTime, getMasterTime(), getMasterTime() - audioTime));
                }

                // sync at most once every 3s, and not within 5s of the end
                if (pendingSeeks > 0) {
                    // For example, after beginSeek backdates lastSyncTime by 1200 ms, the first
                    // pass comes about 1.8 s later.
                    long lastSyncDelta = System.currentTimeMillis() - lastSyncTime;
                    float ended = masterPlayer.getDurationInSeconds() - masterPlayer.getElapsedTimeInSeconds();
                    if (lastSyncDelta > 3000) {
                        if (ended > 5) {
                            pendingSeeks -= 1;
                            syncPlayers();
                            // Stamped even when syncPlayers seeks nothing or returns early, so the
                            // 3000 ms gap restarts after every pass.
                            lastSyncTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        } else if (state == 6 || state == 9 ||
                state == 10 || state == 99) {
            // In pausing, stopping, stopped or error states, any player found running is paused
            // again on each tick.
            for (Player player : players) {
                if (player.isRunning()) {
                    player.pause();
                }
            }
        }
    }

    /**
     * Tests membership with equals through Vector.contains.
     */
    boolean isOptionalPlayer(Player player) {
        return optionalPlayers.contains(player);
    }

    /**
     * Owes two sync passes and backdates lastSyncTime by 1200 ms, so the first pass is due 1.8 s
     * later instead of 3 s.
     */
    void beginSeek() {
        pendingSeeks = 2;
        lastSyncTime = System.currentTimeMillis() - 1200;
    }


    @Override
    public String name() {
        return "KaraPlaybackController";
    }

    /**
     * Destroys each player, then empties the list; masterPlayer is not cleared here.
     */
    public void destroyPlayers() {
        for (Player player : players) {
            player.destroy();
        }
        players.removeAllElements();
    }

    /**
     * Acts only from buffering or running: every player except the given one gets a 1000 ms window
     * for state 6 and is paused, then the state becomes 6.
     */
    public void pauseOthers(Player player) {
        if (state == 3 || state == 5) {
            for (Player p : players) {
                if (p != player) {
                    p.setSyncWindow(6, 1000);
                    p.pause();
                }
            }
            state = 6;
            AppHelper.logError("KaraController set player as PAUSING 2");
        }
    }
}
