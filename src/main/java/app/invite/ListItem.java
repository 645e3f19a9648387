package app.invite;

import app.model2.Performance;

/**
 * Row for DuetListAdapter: type 1 is the header with a song; type 2 is the footer with a null
 * song.
 */
public class ListItem {
    private int type;
    private Performance song;

    public ListItem(int type, Performance song) {
        this.type = type;
        this.song = song;
    }

    public Performance getSong() {
        return song;
    }

    public int getType() {
        return type;
    }
}
