/*
 * Keeps an ordered list of items for a RecyclerView and lets subclasses choose each row's view
 * type. A last item of view type 1 serves as a loading footer. showLoadingFooter appends one from
 * createItem or removes it, and addItems drops it before appending the next batch. Every change
 * calls notifyDataSetChanged.
 */
package adapter

import androidx.recyclerview.widget.RecyclerView

abstract class BaseListAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<T>()

    abstract fun viewTypeFor(position: Int): Int

    abstract fun createItem(): T

    override fun getItemViewType(position: Int): Int {
        return viewTypeFor(position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    public fun addItems(items: List<T>) {
        if (this.items.size > 0) {
            // Only the last item is checked, so a footer added by showLoadingFooter ends up
            // removed rather than buried under the new page.
            if (getItemViewType(this.items.lastIndex) == 1) {
                this.items.removeAt(this.items.lastIndex)
            }
        }
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    public fun getItems(): List<T> {
        // Hands out the adapter's own list, not a copy.
        return items
    }

    public fun replaceItems(items: List<T>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    public fun showLoadingFooter(show: Boolean) {
        if (show) {
            if ((items.size == 0) ||
                getItemViewType(items.lastIndex) != 1) { // 1 is Loading
                items.add(createItem())
                notifyDataSetChanged()
            }
        } else {
            if (items.size > 0 && getItemViewType(items.lastIndex) == 1) {
                items.removeAt(items.lastIndex)
                notifyDataSetChanged()
            }
        }
    }

    companion object
}
