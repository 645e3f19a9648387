package app.selrovex;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

/**
 * Robolectric's MediaPlayer with the picture size of its source, which Robolectric's own leaves at 0 x 0: read from
 * the source (a file or an http url) by Debian's ffprobe, 0 x 0 for a source without a picture.
 */
@Implements(MediaPlayer.class)
public class ProbedMediaPlayer extends ShadowMediaPlayer {
    String source;
    int[] size;

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        source = path;
        size = null;
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        return size()[0];
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return size()[1];
    }

    int[] size() {
        if (size == null) {
            size = new int[2];
            try {
                String[] wh = com.tortefen.mykara.AppRun.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                        "-of", "csv=p=0", source).split(",");
                size = new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
            } catch (Exception noPicture) {
            }
        }
        return size;
    }
}
