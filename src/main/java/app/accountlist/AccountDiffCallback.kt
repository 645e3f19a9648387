/*
 * Tells DiffUtil how two lists of AccountItem rows differ: rows are matched by account id, and
 * only a change of state counts as a content change.
 */
package app.accountlist

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil

class AccountDiffCallback(
    private val oldItems: List<AccountItem>,
    private val newItems: List<AccountItem>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldItems.size
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition].state == newItems[newItemPosition].state
    }

    /**
     * A loading row (null account) never matches any row, so DiffUtil treats it as removed and
     * inserted.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition].account != null && newItems[newItemPosition].account != null &&
                oldItems[oldItemPosition].account!!.id == newItems[newItemPosition].account!!.id
    }

    /**
     * Returns the same Bundle for every change; the adapter only checks that a payload is present.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val bundle = Bundle()
        bundle.putBoolean("invite_stat", true)
        return bundle
    }
}
