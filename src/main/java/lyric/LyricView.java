/*
 * Puts a scrolling lyric list into the given frame, loads a song's lyric JSON into lines, and
 * drives playback time with a tick that reschedules itself every 50 ms on a Handler. Each tick
 * adds the elapsed wall time to time and passes it to the adapter 0.1 s ahead. When the adapter
 * reports a finished line, the view scrolls to the next line and tells the TurnListener if the
 * turn id has changed. start begins ticking, reset and stop end it, and setTime moves the clock,
 * reloading the lyrics after a backward jump of more than 5 s.
 */
package lyric;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import app.model2.Song;
import v9.AppConfig;
import app.storage.MediaCache;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;

import com.tortefen.mykara.R;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LyricView {

	public interface TurnListener {

		public void onTurnChanged(int turn);
	}

	Handler handler;
	int scrollOffset;
	/**
	 * Shared with the adapter. parseLyrics appends to it, and restart clears it before reloading.
	 */
	Vector<Vector<LyricWord>> lines = new Vector<Vector<LyricWord>>();
	int state;
	long lastTick;
	LyricAdapter adapter;
	float time;
	int lastPosition = -1;
	boolean duet;
	TurnListener listener;
	ListView listView;
	int userTurn;
	Song source;

	public LyricView(Context context, FrameLayout targetView, Song song, TurnListener listener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.view_lyric, null);
		targetView.addView(layout);

		this.listener = listener;
		listView = (ListView) layout.findViewById(R.id.lyricListView);
		listView.setDivider(null);
		// Used by parseLyrics as the highlight color of every word.
		this.scrollOffset = 0xFFFF8547;
		adapter = new LyricAdapter(lines);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		adapter.setListener(new LyricAdapter.PositionListener() {
			@Override
			public void onLineReached(final int position) {
				handler.post(new Runnable() {
					public void run() {
						scrollToLine(position);
					}
				});
			}
		});

		// Ranges are read before load so that refreshHighlights inside load already sees them.
		if (FileUtils.fileExists(AppConfig.dataDir, "lyrictime.dat")) {
			DataReader reader = FileUtils.openReader(AppConfig.dataDir, "lyrictime.dat");
			adapter.readRanges(reader);
		}

		state = 4;

		// The adapter listener above reads this field only when a line is reached, so assigning it
		// here is early enough.
		this.handler = new Handler();
		lastTick = 0;

		load(song);
	}

	Runnable tick = new Runnable() {
		public void run() {
			tick();
		}
	};

	/**
	 * Advances the playback time by the elapsed wall time and reschedules itself.
	 */
	void tick() {
		long now = System.currentTimeMillis();
		// The first tick after start or setTime, when lastTick is 0, counts no elapsed time. Ticks
		// at 1000 and 1050 ms then add 0.05 s.
		if (lastTick == 0) {
			lastTick = now;
		}
		double dt = ((float) (now - lastTick) / 1000.0f);
		lastTick = now;

		float newTime = (float) (this.time + dt);
		this.time = newTime;
		this.adapter.updateTime(time + 0.1f);
		this.handler.postDelayed(tick, 50);
	}

	public void stop() {
		handler.removeCallbacks(tick);
		handler = null;
	}

	public float getTime() {
		return time;
	}

	/**
	 * Parses the song's lyrics into lines of at most 8 words.
	 * 
	 * @param returnLines
	 */
	void parseLyrics(Vector<Vector<LyricWord>> returnLines) {
		// The decoded content is parsed as JSON text. A null result returns and leaves lines
		// unchanged.
		String fpath = AppConfig.decodeContent(MediaCache.findCachedPath(source.xml));
		if (fpath == null) return;
		try {
			JSONObject json = new JSONObject(fpath);
			JSONArray lines = null;
			JSONArray words = null;

			duet = json.has("duet");
			lines = json.getJSONArray("lines");
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);
				String sex = line.getString("sex");
				words = line.getJSONArray("words");

				if (line.has("voice1")) {
					int voice1 = line.getInt("voice1");
				}

				// Words are split into display lines of at most 8: 19 words give lines of 8, 8 and
				// 3, and an empty array gives no line.
				if (words != null) {

					int count = 8;
					int offset = 0;
					while (true) {
						count = words.length() - offset;
						if (count >= 8) {
							count = 8;
						}
						if (count == 0) break;

						Vector<LyricWord> theLine = new Vector<LyricWord>();
						// The line is added before it is filled, so a JSON error partway through
						// leaves a partial line and all earlier lines in place.
						returnLines.add(theLine);

						for (int j = 0; j < count; j++, offset++) {
							JSONObject word = words.getJSONObject(offset);
							String text = word.getString("text").trim();
							String startTime = word.getString("startTime");
							String stringTime = word.getString("stringTime");
			
							LyricWord LyricWord = new LyricWord();
							LyricWord.text = text;
							// Every word starts out white, with the color stored in scrollOffset
							// as its highlight.
							LyricWord.startTime = AppHelper.parseFloatSafe(startTime);
							LyricWord.lineColor = 0xFFFFFFFF;
							LyricWord.highlightColor = scrollOffset;
							theLine.add(LyricWord);
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Clearing and reloading run on the handler. The list stays hidden while it scrolls to the top
	 * and is shown again after 1500 ms.
	 */
	void restart() {
		handler.post(new Runnable() {
			public void run() {
				try {
					lines.removeAllElements();
					load(source);
					listView.setVisibility(View.INVISIBLE);
					scrollToLine(0);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					listView.setVisibility(View.VISIBLE);
				} catch (Throwable t) {
				}
			}
		}, 1500);
	}

	void scrollToLine(int position) {
		// The finished line's successor is scrolled to the top over 750 ms.
		listView.smoothScrollToPositionFromTop(position + 1, 0, 750);
		if ((position + 1) < lines.size()) {
			Vector<LyricWord> theLine = (Vector<LyricWord>) lines.elementAt(position + 1);
			if (theLine.size() > 0) {
				LyricWord word = theLine.firstElement();
				AppHelper.logErrorWithTag("PlayerTextLyric", "userTurn: " + userTurn + " wordTurn: " + word.turnId);
				// The turn comes from the first word of the next line and is reported only when it
				// changes. It stays 0 unless refreshHighlights set it to 1 or 2.
				if (userTurn != word.turnId) {
					userTurn = word.turnId;
					listener.onTurnChanged(userTurn);
				}
			}
		}
	}

	/**
	 * Sets the playback time; jumping back more than 5 seconds reloads the lyrics.
	 * 
	 * @param value
	 */
	public void setTime(float value) {
		lastTick = 0;
		// Going from 30 to 20 s restarts, while going from 30 to 27 s only sets the time. Forward
		// jumps never restart.
		if (this.time - value > 5) {
			restart();
			this.time = value;
		} else {
			this.time = value;
		}
	}

	public void load(Song song) {
		this.source = song;
		parseLyrics(this.lines);
		this.adapter.refreshHighlights();
	}

	public void start() {
		handler.post(tick);
		state = 5;
	}

	/**
	 * Zeroes the time and cancels the pending tick but keeps the loaded lines.
	 */
	public void reset() {
		time = 0.0f;
		state = 10;
		handler.removeCallbacks(tick);
	}
}
