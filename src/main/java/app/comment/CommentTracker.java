package app.comment;

import app.model2.Record;

/**
 * Holds the record the user last selected, so a screen opened next (comments, event
 * registration, card, invite) can read it. Every setter replaces the same selection.
 */
public class CommentTracker {
    private static CommentTracker instance;

    private Record current;

    public static synchronized CommentTracker getInstance() {
        if (instance == null)
            instance = new CommentTracker();
        return instance;
    }

    public Record getCurrent() {
        return current;
    }

    public Record getPerformance() {
        return current;
    }

    public void setPerformance(Record record) {
        current = record;
    }

    public void setRecord(Record record) {
        current = record;
    }

    public void setComment(Record record) {
        current = record;
    }

    public void selectRecord(Record record) {
        current = record;
    }

    public void track(Record record) {
        current = record;
    }
}
