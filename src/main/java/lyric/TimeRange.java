/*
 * A span of playback time in seconds, matched inclusively against word start times.
 */
package lyric;

public class TimeRange {

	public float start;
	public float end;
}
