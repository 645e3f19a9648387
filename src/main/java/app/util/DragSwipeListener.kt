/*
 * Reports drag and swipe events by adapter position; onItemMoved returns whether the move was
 * accepted.
 */
package app.util

interface DragSwipeListener {

    fun isDraggable(position: Int): Boolean

    fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean

    fun onItemSwiped(position: Int)

    fun onItemSelected(position: Int)

    fun onItemReleased(position: Int)

}
