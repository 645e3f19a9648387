/*
 * Passes ItemTouchHelper drag and swipe events to a DragSwipeListener as adapter positions. The
 * listener decides per position whether an item can move at all. The layout manager type chooses
 * the allowed directions.
 */
package app.util

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class DragSwipeCallback(private val listener: DragSwipeListener) : ItemTouchHelper.Callback() {

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
            // Only a real selection is reported; the idle transition with a null holder is passed
            // to super only.
            listener.onItemSelected(viewHolder.adapterPosition)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onItemSwiped(viewHolder.adapterPosition)
    }

    /**
     * With this off, a drag starts only through ItemTouchHelper.startDrag.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Runs when the drag or swipe interaction on this item ends.
        listener.onItemReleased(viewHolder.adapterPosition)
        super.clearView(recyclerView, viewHolder)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder):Int {
        // A grid can drag in all four directions but cannot swipe. A list drags vertically and
        // swipes START/END. Items that are not draggable get no flags, so they cannot be swiped
        // either.
        if (listener.isDraggable(viewHolder.adapterPosition)) {
            if (recyclerView.layoutManager is GridLayoutManager) {
                return ItemTouchHelper.Callback.makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                    0
                )
            }
            return ItemTouchHelper.Callback.makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                ItemTouchHelper.START or ItemTouchHelper.END
            )
        }
        return ItemTouchHelper.Callback.makeMovementFlags(0, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        return listener.onItemMoved(viewHolder.adapterPosition, target.adapterPosition)
    }
}
