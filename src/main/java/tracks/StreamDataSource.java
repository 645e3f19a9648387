package tracks;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An AAC track read from a stream of ADTS frames (isoparser's AACTrackImpl over the bytes of the
 * stream).
 */
public class StreamDataSource extends AACTrackImpl {

    public StreamDataSource(InputStream stream) throws IOException {
        super(new MemoryDataSourceImpl(readAll(stream)));
    }

    static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = stream.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
