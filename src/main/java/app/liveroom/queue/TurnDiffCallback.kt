/*
 * Compares two queue snapshots for RecyclerView diffing: rows match by entryId, and a matched row
 * counts as unchanged only when isLocked and priority are both equal, so changes to other fields
 * alone cause no rebind.
 */
package app.liveroom.queue

import androidx.recyclerview.widget.DiffUtil
import app.model2.QueueEntry

class TurnDiffCallback(
    private val oldItems: List<QueueEntry>,
    private val newItems: List<QueueEntry>
): DiffUtil.Callback() {

    override fun getOldListSize() = oldItems.size

    override fun getNewListSize() = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int)
            = oldItems[oldItemPosition].entryId == newItems[newItemPosition].entryId

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int)
            = oldItems[oldItemPosition].isLocked == newItems[newItemPosition].isLocked
            && oldItems[oldItemPosition].priority == newItems[newItemPosition].priority
}
