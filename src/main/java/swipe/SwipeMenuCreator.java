package swipe;

/**
 * Fills the swipe menu of a list row with its items; called once per row view type.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
