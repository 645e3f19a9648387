package app.model2;

/**
 * The user's standing in an event as kept by SessionManager.getEventPosition: the event, the
 * position reached in it, and whether that position is news to the user.
 */
public class TimeFormatter {
    public Event event;
    public int position;
    public boolean isNew;
    /** How often the new position has been shown; a new position starts at 0. */
    public int count;
}
