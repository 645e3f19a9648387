/*
 * One adapter row: a view type (1 header, 2 footer) and its record, null for footers.
 */
package app.invite;

import app.model2.Record;
public class ListItem {
    private int type;
    private Record song;

    public ListItem(int type, Record song) {
        this.type = type;
        this.song = song;
    }

    public Record getSong() {
        return song;
    }

    public int getType() {
        return type;
    }
}
