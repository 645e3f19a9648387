package app.zalsatra;

import app.model2.Song;

/**
 * Row actions of the live-room song lists (SongListAdapter): the first opens the song, the second
 * picks it to sing (register a turn).
 */
public interface SongActionListener {
    void onRegisterSong(Song song);

    void onSingSong(Song song);
}
