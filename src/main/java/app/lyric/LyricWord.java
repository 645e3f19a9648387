/*
 * Holds one word's text, start time in seconds, colors and singer.
 */
package app.lyric;

public class LyricWord {
    public String text;
    public float startTime;
    public int inactiveColor, activeColor, currentColor;
    public int singer;
}
