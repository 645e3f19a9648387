/*
 * One timed word of a lyric line, with its display colors and turn id.
 */
package lyric;

public class LyricWord {

	public String text;
	public float startTime;
	public int highlightColor;
	public int lineColor;
	public int currentColor;
	public int turnId;
}
