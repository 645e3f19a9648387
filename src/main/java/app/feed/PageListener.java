/*
 * Callbacks a page fragment holds: one takes a selected index, one a reset.
 */
package app.feed;

public interface PageListener {
    void onPageSelected(int index);
    void onPageReset();
}
