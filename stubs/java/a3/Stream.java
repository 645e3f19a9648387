// Stand-in for the RTMP client bundled in the app (obfuscated, not served): the stream a listener
// event is about (the connection's url).
package a3;

public class Stream {
    public final String url;

    public Stream(String url) {
        this.url = url;
    }
}
