/*
 * Plain holder for one list row: an int type code plus an optional icon, title, label and a Song
 * or Record payload. It is filled through one of four constructors and the two setters, then read
 * back by adapters and holders through the getters.
 */
package app.selrovex;

import android.graphics.drawable.Drawable;

import app.model2.Record;
import app.model2.Song;

/**
 * One row of a song list. Callers store either a Record through setRecord or a Song through
 * setSong. flagged is set only for YouTube results.
 */
public class ListItem {
    /**
     * Row kind. SongListFragment uses 1 for song search and YouTube rows, 4 for duet Record rows
     * and 5 for mp3 rows.
     */
    int type;
    String title = "";
    Drawable icon;
    Song song = null;
    public Record record = null;
    boolean flagged = false;
    public boolean checked = false;
    String label = "";
    public Object tag;

    public ListItem(int type) {
        super();
        this.type = type;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Record getRecord() {
        return record;
    }

    public Song getSong() {
        return song;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setRecord(Record track) {
        record = track;
    }

    public void setSong(Song track) {
        this.song = track;
    }

    public ListItem(int type, boolean flagged) {
        super();
        this.type = type;
        this.flagged = flagged;
    }

    /**
     * The only constructor that sets icon and title; the others leave icon null and title as an
     * empty string.
     */
    public ListItem(Drawable icon, Song track, String title, int type) {
        super();
        this.icon = icon;
        song = track;
        this.title = title;
        this.type = type;
    }

    public ListItem(int type, String label) {
        super();
        this.type = type;
        this.label = label;
    }
}
