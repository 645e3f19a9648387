package app.lyric;

/**
 * Start and end time, in seconds, of a range in which singer 1 sings
 */

public class TimeRange {
    /**
     * Bounds are inclusive and in seconds, converted from milliseconds.
     */
    public float start;
    public float end;
}
