/*
 * Holds one video's id and the link lists that parseVideoLinks fills; qualities and urls run in
 * parallel, index for index.
 */
package app.videourl;

import java.util.Vector;

public class VideoInfo
{
    public String videoId;
    public String name;
    public int rank;
    public String selectedUrl;
    public Vector<String> qualities;
    public Vector<String> urls;
}
