/*
 * Draws one lyric line into a TextView as one colored span per word, each word followed by a
 * space, and recolors words once playback time reaches their start times. setWords must be called
 * before updateHighlight, because it sets the word list and the time window used for the checks.
 */
package lyric;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Vector;

public class LyricLineView {

	Vector<LyricWord> words;
	/**
	 * These hold the start times of the last and first words. An empty word list keeps the
	 * previous values.
	 */
	float maxTime;
	float minTime;
	TextView textView;
	/**
	 * Holds the row's list position, set through setColor, not a color value.
	 */
	int color;
	int state;

	public LyricLineView(TextView textView) {
		this.textView = textView;
		state = 1;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Returns 9 the first time the line is passed, -1 once it is past,
	 * 1 before it starts and 0 while it plays.
	 */
	public int updateHighlight(float time) {
		// For words starting at 10.0 to 12.0, a time of 12.4 passes 12.3. That returns 9 if the
		// line was playing, and -1 on later calls. A time of 9.5 returns 1.
		if ((maxTime+0.3f) < time) {
			if (state == 0) {
				state = -1;
				return 9;
			} else {
				state = -1;
				return -1;
			}
		} else if (time < minTime) {
			state = 1;
			return 1;
		} else {
			state = 0;
		}

		// The text is rebuilt only when some word whose start time has passed shows a color other
		// than its line color.
		boolean render = false;
		for (LyricWord word : words) {
			if (time >= word.startTime) {
				if (word.currentColor != word.lineColor) {
					render = true;
					break;
				}
			}
		}

		if (render) {
			SpannableStringBuilder strBuilder = new SpannableStringBuilder();
			for (LyricWord word : words) {
				int wordColor = word.lineColor;
				if (word.startTime <= time) {
					wordColor = word.highlightColor;
				}
				word.currentColor = wordColor;
				String text = word.text + " ";
				SpannableString spannableString = new SpannableString(text);
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
						wordColor);
				spannableString.setSpan(foregroundColorSpan, 0,
						spannableString.length(),
						0);
				strBuilder.append(spannableString);
			}
			textView.setText(strBuilder, TextView.BufferType.SPANNABLE);
		}
		
		return 0;
	}

	/**
	 * Draws every word in its line color and leaves currentColor as it was.
	 */
	public void render() {
		SpannableStringBuilder strBuilder = new SpannableStringBuilder();
		for (LyricWord word : words) {
			int wordColor = word.lineColor;
			String text = word.text + " ";
			SpannableString spannableString = new SpannableString(text);
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
					wordColor);
			spannableString.setSpan(foregroundColorSpan, 0,
					spannableString.length(),
					0);
			strBuilder.append(spannableString);

		}
		textView.setText(strBuilder, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Sets the line's position and resets its state.
	 * 
	 * @param color
	 */
	public void setColor(int color) {
		this.color = color;
		this.state = 1;
	}

	public void setWords(Vector<LyricWord> words) {
		this.words = words;
		if (this.words.size() > 0) {
			minTime = this.words.firstElement().startTime;
			maxTime = this.words.lastElement().startTime;
		}
		render();
	}
}
