/*
 * A read-only view of one media track, held by Movie, which numbers tracks through getInfo and
 * prints them with getHandler. Besides the sample data it exposes four state flags, which
 * TrackBase sets to true.
 */
package movie;

import java.nio.ByteBuffer;
import java.util.List;

import media.Annotation;
import media.Container;
import media.Reader;
import media.Segment;
import media.Sequence;

public interface Track {
    List<Sequence.Cue> getChapters();

    Reader getSource();

    List<Annotation.Note> getEvents();

    long[] getTimestamps();

    Container getFormat();

    boolean isLocked();

    List<ByteBuffer> getFrames();

    String getHandler();

    TrackInfo getInfo();

    boolean isVisible();

    boolean isEnabled();

    boolean isSelected();

    List<Segment.Bookmark> getMarkers();
}
