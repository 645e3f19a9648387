package builder;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

/**
 * Builds the mp4 box tree of a movie with isoparser's DefaultMp4Builder and reports how far it
 * got (0 when it starts, 1 when the tree is built).
 */
public class IsoBuilder extends DefaultMp4Builder {

    public interface ProgressListener {
        void onProgress(float progress);
    }

    public Container build(Movie movie, ProgressListener listener) {
        if (listener != null) listener.onProgress(0f);
        Container container = build(movie);
        if (listener != null) listener.onProgress(1f);
        return container;
    }
}
