/*
 * Holds an Event together with an index, a done flag and a count.
 */
package app.model2;

public class EventEntry extends BaseModel {
    public Event event;
    public int index;
    public boolean done;
    public int count;
}
