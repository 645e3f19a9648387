/*
 * Plays lyrics against an internal clock instead of decoded media, as one implementation of
 * Player. The constructor inflates a list, connects it to a LyricAdapter that shares the lines
 * Vector, and can load singer time ranges for some tracks. While running, tickRunnable advances
 * elapsed from wall-clock time every 50 ms and passes it to the adapter. When a row ends, the
 * adapter calls back, and the list scrolls to the next line and reports a change of singer to the
 * TurnListener. The state field is 4 after construction, 5 when running, 6 when paused, 10 when
 * stopped and 99 on error.
 */
package app.lyric;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.tortefen.mykara.R;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.StoragePaths;
import app.model2.Record;
import app.playback.Player;
import v9.AppConfig;
import app.storage.MediaCache;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;

public class LyricPlayer implements Player {

    public interface TurnListener {
        void onSingerChanged(int singer);
    }


    /**
     * Assigned at the end of the constructor; the row callback only posts to it later, when a row
     * ends during playback.
     */
    Handler handler;

    Vector<Vector<LyricWord>> lines;
    int lastLine;
    ListView listView;
    LyricAdapter adapter;
    int singer;
    TurnListener listener;
    Record track;
    /**
     * Time saved by pause and restored by resume through seekToSeconds.
     */
    float pausedElapsed;
    /**
     * Playback position in seconds, built up from the wall-clock gaps between ticks.
     */
    float elapsed;
    int state;
    /**
     * Zero means the next tick contributes no time; stop and seekToSeconds set it to zero so that
     * a pause or jump is not counted as played time.
     */
    long lastTickMillis;
    int highlightColor;
    boolean duet;
    public LyricPlayer(Context context, FrameLayout container, Record track, TurnListener listener) {
        // Adds the lyric view to the container without a parent at inflate time, so the
        // container's layout params apply.
        FrameLayout lyricProvider = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_lyric, null);
        container.addView(lyricProvider);
        this.lines = new Vector<>();
        this.lastLine = -1;
        this.track = track;
        this.listener = listener;
        ListView listView = (ListView) lyricProvider.findViewById(R.id.lyricListView);
        this.listView = listView;
        listView.setDivider(null);
        this.highlightColor = 0xFFFF8547;
        // Passes this.lines by reference, so parseLines and restart change what the list shows.
        final LyricAdapter adapter = new LyricAdapter(this.lines);
        this.adapter = adapter;
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Row callbacks are posted to the handler so the scroll runs as a separate message after
        // the current tick finishes.
        adapter.setListener(new LyricAdapter.RowListener() {
            @Override
            public void onRowSelected(final int index) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToLine(index);
                    }
                });
            }
        });
        boolean hasRanges = false;
        // Ranges are loaded only for type-two tracks with sourceType 2, and only when
        // lyrictime.dat is in the cache directory.
        if (track.isTypeTwo()) {
            if (track.song.sourceType == 2) {
                String lyricFileName = "lyrictime.dat";
                if (FileUtils.exists(StoragePaths.cacheDir, lyricFileName)) {
                    DataReader r = FileUtils.openReader(StoragePaths.cacheDir, lyricFileName);
                    adapter.loadRanges(r);
                    hasRanges = true;
                }
            }
        }
        // Reports the singer of the first word 200 ms later, when lines already hold words.
        if (hasRanges && track.isTypeTwo()) {
            if (lines.size() > 0) {
                Vector<LyricWord> words = lines.firstElement();
                if (words.size() > 0) {
                    LyricWord word = words.firstElement();
                    if (word != null) {
                        this.singer = word.singer;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSingerChanged(singer);
                            }
                        }, 200L);
                    }
                }
            }
        }
        this.state = 4;
        this.handler = new Handler();
        this.lastTickMillis = 0;
    }

    /**
     * Parses the same JSON as parseLines into any Vector, but leaves activeColor at 0 and does not
     * record the duet flag.
     */
    public static void parseLyrics(Record track, Vector<Vector<LyricWord>> lines) {
        String jsonText = AppConfig.decodeContent(MediaCache.findCachedPath(track.song.xml));
        if (jsonText == null) {
            return;
        }
        try {
            JSONObject songObject = new JSONObject(jsonText);
            boolean has_duet = songObject.has("duet");
            JSONArray arrLines = songObject.getJSONArray("lines");
            for (int j = 0; j < arrLines.length(); j++) {
                JSONObject o = arrLines.getJSONObject(j);
                String lineSex = o.getString("sex");
                int count = 0;
                JSONArray words = o.getJSONArray("words");
                if (o.has("voice1")) {
                    int voice = o.getInt("voice1");
                }
                if (words != null) {

                    // Splits each JSON line into rows of at most 8 words; for example 19 words
                    // give rows of 8, 8 and 3.
                    int start = 0;
                    while (true) {
                        int remaining = words.length() - start;
                        count = remaining < 8 ? remaining : 8;
                        if (count == 0) {
                            break;
                        }
                        Vector<LyricWord> rowItems = new Vector<>();
                        lines.add(rowItems);
                        for (int i = 0; i < count; i++) {
                            JSONObject wordObject = words.getJSONObject(start);
                            String wordText = wordObject.getString("text");
                            wordText = wordText.trim();
                            String startTime = wordObject.getString("startTime");
                            String stringTime = wordObject.getString("stringTime");
                            LyricWord word = new LyricWord();
                            word.text = wordText;
                            word.startTime = AppHelper.parseFloatSafe(startTime);
                            word.inactiveColor = Color.WHITE;
                            word.activeColor = 0;
                            rowItems.add(word);
                            start += 1;
                        }
                    }
                }
            }

        } catch (Throwable e) {
            // Any parse error is only printed, and rows added before the failure stay in the
            // Vector.
            e.printStackTrace();
        }
    }

    /**
     * Measures the wall-clock gap since the previous tick; for example ticks at 1000 ms and 1050
     * ms add 0.05 s.
     */
    void tick() {
        long now = System.currentTimeMillis();
        if (this.lastTickMillis == 0) {
            lastTickMillis = now;
        }
        double time = (now - lastTickMillis) / 1000.0f;
        lastTickMillis = now;
        this.elapsed += time;
        // Passes a time 0.1 s ahead of elapsed to the adapter, so words are highlighted slightly
        // before their start time.
        adapter.updateTime(this.elapsed + 0.1f);

        // Schedules itself again, so ticking continues until tickRunnable is removed by pause,
        // stop or destroy.
        handler.postDelayed(this.tickRunnable, 50);
    }

    /**
     * Appends to the given Vector without clearing it, so a caller that reparses must empty it
     * first, as restart does.
     */
    void parseLines(Vector<Vector<LyricWord>> lines) {
        String jsonText = AppConfig.decodeContent(MediaCache.findCachedPath(this.track.song.xml));
        if (jsonText == null) {
            return;
        }
        try {
            JSONObject songObject = new JSONObject(jsonText);
            duet = songObject.has("duet");
            JSONArray arrLines = songObject.getJSONArray("lines");
            for (int j = 0; j < arrLines.length(); j++) {
                JSONObject o = arrLines.getJSONObject(j);
                String lineSex = o.getString("sex");
                int count = 0;
                JSONArray words = o.getJSONArray("words");
                if (o.has("voice1")) {
                    int voice = o.getInt("voice1");
                }
                if (words != null) {

                    int start = 0;
                    while (true) {
                        int remaining = words.length() - start;
                        count = remaining < 8 ? remaining : 8;
                        if (count == 0) {
                            break;
                        }
                        Vector<LyricWord> rowItems = new Vector<>();
                        lines.add(rowItems);
                        for (int i = 0; i < count; i++) {
                            JSONObject wordObject = words.getJSONObject(start);
                            String wordText = wordObject.getString("text");
                            wordText = wordText.trim();
                            String startTime = wordObject.getString("startTime");
                            String stringTime = wordObject.getString("stringTime");
                            LyricWord word = new LyricWord();
                            word.text = wordText;
                            word.startTime = AppHelper.parseFloatSafe(startTime);
                            word.inactiveColor = Color.WHITE;
                            // Uses the current highlightColor, so setHighlightColor only affects
                            // lines parsed afterwards.
                            word.activeColor = this.highlightColor;
                            rowItems.add(word);
                            start += 1;
                        }
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds all lines from the track and jumps to the top, keeping the list hidden for 1.5 s
     * while it settles.
     */
    void restart() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears the Vector shared with the adapter in place, so the adapter sees the
                    // reparsed lines.
                    lines.removeAllElements();
                    setTrack(track);
                    listView.setVisibility(View.INVISIBLE);
                    scrollToLine(0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        // Makes the list visible again 1500 ms after the rebuild was posted.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    listView.setVisibility(View.VISIBLE);
                } catch (Throwable e) {

                }
            }
        }, 1500);
    }

    @Override
    public void destroy() {
        // Stops only the tick loop; the state value is left unchanged.
        this.handler.removeCallbacks(this.tickRunnable);
    }

    /**
     * Scrolls so that the line after lineIndex sits at the top, taking 750 ms.
     */
    void scrollToLine(final int lineIndex) {
        listView.smoothScrollToPositionFromTop(lineIndex + 1, 0, 750);
        // Checks the bounds first, because the last line has no following line whose singer could
        // be read.
        if ((lineIndex + 1) < lines.size()) {
            Vector<LyricWord> topLine = lines.elementAt(lineIndex + 1);
            if (topLine.size() > 0) {
                LyricWord firstWord = topLine.firstElement();
                AppHelper.logErrorWithTag("PlayerTextLyric", "userTurn: " + singer + " wordTurn: " + firstWord.singer);
                // Notifies the listener only when the singer actually changes.
                if (singer != firstWord.singer) {
                    singer = firstWord.singer;
                    listener.onSingerChanged(singer);
                }
            }
        }
    }

    @Override
    public boolean isPausing() {
        return state == 6;
    }

    @Override
    public boolean hasError() {
        return state == 99;
    }

    @Override
    public float getDurationInSeconds() {
        return (float) this.track.duration;
    }

    @Override
    public float getElapsedTimeInSeconds() {
        return this.elapsed;
    }

    /**
     * A jump backwards of more than 5 seconds rebuilds the lines through restart; for example
     * going from 30 to 20 gives a difference of 10. Going forward, or back by 5 seconds or less,
     * only sets elapsed.
     */
    @Override
    public void seekToSeconds(float seconds) {
        // Stops the next tick from adding the time that passed before the seek.
        lastTickMillis = 0;
        float dif = elapsed - seconds;
        if (dif > 5) {
            restart();
            elapsed = seconds;
        } else {
            elapsed = seconds;
        }
    }

    @Override
    public boolean isRunning() {
        return state == 5;
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    /**
     * Reparses the track into the shared lines and then applies the loaded ranges, which also
     * refreshes the list.
     */
    public void setTrack(Record track) {
        this.track = track;
        this.parseLines(this.lines);
        adapter.applyTimeRanges();
    }

    @Override
    public boolean isStopped() {
        // Counts both the stopped state and the error state as stopped.
        return state == 10 || state == 99;
    }

    @Override
    public void pause() {
        this.state = 6;
        handler.removeCallbacks(this.tickRunnable);
        // Saves the position so resume can restore it.
        this.pausedElapsed = this.elapsed;
    }

    @Override
    public void resume() {
        this.state = 5;
        handler.removeCallbacks(this.tickRunnable);
        AppHelper.logErrorWithTag("PlayerTextLyric", "resume calling runnableTick");
        // Removes any tick still pending before scheduling one 300 ms later, so only one tick loop
        // runs.
        handler.postDelayed(this.tickRunnable, 300);
        // Seeking to the saved time gives a difference of 0, so this only restores elapsed and
        // resets the tick clock.
        seekToSeconds(this.pausedElapsed);
    }

    /**
     * Starts ticking at once without resetting elapsed or lastTickMillis; stop resets both.
     */
    @Override
    public void start() {
        handler.post(this.tickRunnable);
        this.state = 5;
    }

    /**
     * One shared Runnable, so removeCallbacks can cancel every tick that is pending.
     */
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    /**
     * Resets the clock fully, so a later start plays from zero.
     */
    @Override
    public void stop() {
        this.elapsed = 0;
        this.lastTickMillis = 0;
        this.state = 10;
        handler.removeCallbacks(this.tickRunnable);
    }

    @Override
    public String getErrorString() {
        return "Lyric error";
    }

    @Override
    public void setSyncWindow(int state, int durationInMs) {
    }

    @Override
    public boolean isBuffered() {
        return true;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public void release() {

    }

    @Override
    public String name() {
        return "Lyric Player";
    }
}
