/*
 * Feeds a list view with one row per lyric line and keeps the row helpers it hands out, so that
 * playback time can be pushed to them. readRanges fills the time ranges from a binary reader.
 * refreshHighlights then marks each word by whether its start time falls in any of those ranges.
 * updateTime forwards the clock to each tracked row and reports a line's position to the listener
 * when that row first passes its end. readRanges must run before refreshHighlights for the ranges
 * to take effect.
 */
package lyric;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util2.DataReader;

import com.tortefen.mykara.R;

import java.util.Vector;

public class LyricAdapter extends BaseAdapter {

  /**
   * The vector passed to the constructor, kept by reference, so lines its owner adds or clears
   * show up in getCount.
   */
  Vector<Vector<LyricWord>> lines;
  /**
   * A row helper is added every time getView binds it, so a recycled row can appear here more than
   * once.
   */
  Vector<LyricLineView> views = new Vector<LyricLineView>();
  Vector<TimeRange> ranges = null;
  PositionListener listener;
  Handler handler = new Handler();
  
  public interface PositionListener {
    void onLineReached(int position);
  }
  
  public LyricAdapter(Vector<Vector<LyricWord>> lines) {
    this.lines = lines;
  }

  /**
   * Both ends are inclusive: a word starting at 2.0 lies in a range of 1.5 to 2.0.
   */
  boolean isInRange(LyricWord word, TimeRange range) {
    float time = word.startTime;
    if (time >= range.start && range.end >= time) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Each word first gets turnId 2, then turnId 1 and a grey line color if it starts inside any
   * range. With no ranges, words keep turnId 0, but the list is still refreshed.
   */
  public void refreshHighlights() {
  	if (ranges != null && ranges.size() > 0) {
	    for (Vector<LyricWord> words : lines) {
	      for (int i = 0; i < words.size(); i++) {
	        LyricWord word = words.elementAt(i);
	        word.turnId = 2;
	        for (int r = 0; r < ranges.size(); r++) {
	          if (isInRange(word, ranges.elementAt(r))) {
	            word.turnId = 1;
	            word.lineColor = 0xFF97A2B5;
	            break;
	          }
	        }
	      }
	    }
  	}
    notifyDataSetChanged();
  }

  /**
   * Removals are gathered and applied after the loop, because removing from views while iterating
   * over it would throw ConcurrentModificationException.
   */
  public void updateTime(float time) {
    Vector<LyricLineView> toRemove = null;
    for (LyricLineView view : views) {
    	int state = view.updateHighlight(time);
	    if (state < 0) {
	    	if (toRemove == null) {
	    		toRemove = new Vector<LyricLineView>();
	    		toRemove.add(view);
	    	}
	    }
    	// State 9 comes back once per pass of a line, and getColor returns the row's list
    	// position, so setListener must have been called before playback reaches the end of a
    	// line.
    	if (state == 9) {
	    	listener.onLineReached(view.getColor());
	    }
    }
    if (toRemove != null) {
    	for (LyricLineView view : toRemove) {
    		views.remove(view);
    	}
    }
  }
  
  public void setListener(PositionListener listener) {
  	this.listener = listener;
  }
  
  /**
   * Each record is four ints: start in ms, end in ms, one skipped value, then a turn id. Only
   * records with a positive turn id are kept, so start 1500 and end 4200 become a range of 1.5 to
   * 4.2 s. A count of zero or less leaves the earlier ranges unchanged.
   */
  public void readRanges(DataReader reader) {
    if (reader != null) {
      int count = reader.readInt();
      if (count > 0) {
        this.ranges = new Vector<TimeRange>();
        for (int i = 0; i < count; i++) {
          int start = reader.readInt();
          int end = reader.readInt();
          reader.readInt();
          int turnId = reader.readInt();
          if (turnId > 0) {
            TimeRange range = new TimeRange();
            range.start = start / 1000.0f;
            range.end = end / 1000.0f;
            ranges.add(range);
          }
        }
      }
    }
  }

  @Override
  public int getCount() {
    return lines.size();
  }

  @Override
  public Object getItem(int position) {
    return lines.elementAt(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View view;

    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      view = inflater.inflate(R.layout.view_lyric_row, null);
      TextView textView = (TextView)view.findViewById(R.id.textView);
      textView.setTag(new LyricLineView(textView));
    } else {
      view = convertView;
    }
    // The helper is created once per inflated row and stored as the text view's tag. On reuse,
    // setColor resets its state to 1 and setWords redraws it with the new line.
    LyricLineView lineView = (LyricLineView)view.findViewById(R.id.textView).getTag();
    lineView.setColor(position);
    lineView.setWords((Vector<LyricWord>)getItem(position));
    views.add(lineView);
    return view;
  }
}
