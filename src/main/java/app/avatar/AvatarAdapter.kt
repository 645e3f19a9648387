/*
 * Backs a RecyclerView of avatar tiles in which each non-null entry of items is an avatar and a
 * null entry is the add-button cell. getItemViewType maps null to type 1 and other entries to type
 * 2, and onCreateViewHolder and onBindViewHolder branch on that type. Drag callbacks from
 * DragSwipeListener reorder items in place, and updateItems replaces the whole list through a
 * DiffUtil pass. Clicks go back out through Listener, using the adapter position current at click
 * time.
 */
package app.avatar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.logging.Logger2
import app.util.DragSwipeListener
import app.util.ViewUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tortefen.mykara.R

class AvatarAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        DragSwipeListener {

    /**
     * Callers share this list through getItems. addItem expects its last entry to be the add cell,
     * because new avatars go just before it.
     */
    @JvmField val items: MutableList<AvatarItem?> = ArrayList()
    private var dragFromPosition = -1
    private var dragToPosition = -1

    interface Listener {
        fun onRetryClicked(position: Int)
        fun onRemoveClicked(position: Int)
        fun onAvatarClicked(item: AvatarItem?)
        fun onAddClicked()
    }

    private fun onAddClicked(view: View) {
        listener.onAddClicked()
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 is the add cell and type 2 an avatar; isDraggable and both bind paths test for 2.
        return if (items[position] == null) 1 else 2
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean {

        Logger2.log("from $fromPosition to $toPosition")

        // prevent drag the add_button
        if (items[fromPosition] == null || items[toPosition] == null) {
            return false
        }

        // Adjacent swaps shift the moved entry one step at a time, so the entries in between keep
        // their order. For example, moving 1 to 3 swaps (1,2) and then (2,3), which leaves the old
        // entries 2 and 3 at positions 1 and 2.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                java.util.Collections.swap(items, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                java.util.Collections.swap(items, i, i - 1)
            }
        }

        // RecyclerView is told about the single move only after items already matches it.
        notifyItemMoved(fromPosition, toPosition)
        Logger2.log("onMove from $fromPosition to $toPosition")

        return true
    }

    override fun isDraggable(position: Int): Boolean {
        // Only avatar entries may start a drag, so the add cell, a null entry, stays in place.
        return getItemViewType(position) == 2
    }

    override fun onItemSwiped(position: Int) {}

    override fun onItemSelected(position: Int) {
        // This position is recorded only for the drop log below; the reordering itself happens in
        // onItemMoved.
        dragFromPosition = position
    }

    override fun onItemReleased(position: Int) {
        dragToPosition = position
        Logger2.log("onItemDrop from $dragFromPosition to $dragToPosition")
    }

    override fun getItemCount() = items.size

    fun getItems(): MutableList<AvatarItem?> {
        return items
    }

    fun getListener(): Listener {
        return listener
    }

    fun addItem(path: String?) {
        path?.let {
            AvatarItem().let {
                it.setState(AvatarItem.STATE_NEW)
                it.sourcePath = path
                // Index size - 1 puts the new item before the last entry. On an empty list that
                // index is -1, and add throws IndexOutOfBoundsException.
                items.add(items.size - 1, it)
            }
            // After the insert, the new item sits at size - 2, the slot the add cell held before.
            notifyItemInserted(items.size - 2)
        }
    }

    fun updateItems(list: List<AvatarItem?>) {
        // The diff must run before clear, because the callback holds the items list itself rather
        // than a copy.
        val diffResult = DiffUtil.calculateDiff(AvatarDiffCallback(items, list))
        items.clear()
        items.addAll(list)
        diffResult.dispatchUpdatesTo(this)
    }

    inner class AvatarDiffCallback(private val oldItems: List<AvatarItem?>, private val newItems: List<AvatarItem?>) :
            DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }

        /**
         * Two nulls match as the add cell. Otherwise items match only on equal state and progress,
         * so a progress step counts as a removal plus an insertion rather than a change.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            if (oldItems[oldItemPosition] == null || newItems[newItemPosition] == null) {
                return oldItems[oldItemPosition] == null && newItems[newItemPosition] == null
            }
            return oldItems[oldItemPosition]!!.state == newItems[newItemPosition]!!.state &&
                    oldItems[oldItemPosition]!!.progress == newItems[newItemPosition]!!.progress
        }

        /**
         * Null entries never count as having the same contents, so a matched add cell is always
         * rebound. Avatars count as the same when a non-null avatarPath matches, or when
         * sourcePath is equal, including when both are null.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            var ret = false;
            if (oldItems[oldItemPosition] != null && newItems[newItemPosition] != null) {
                ret = (oldItems[oldItemPosition]!!.avatarPath != null &&
                        oldItems[oldItemPosition]!!.avatarPath == newItems[newItemPosition]!!.avatarPath) ||
                        oldItems[oldItemPosition]!!.sourcePath == newItems[newItemPosition]!!.sourcePath
            }
            return ret
        }

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            // The payload only marks a partial change; onBindViewHolder ignores its contents.
            val payload = Bundle()
            payload.putBoolean("change", true)
            return payload
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any?>) {
        // Both branches end in a full bind, because the base three-argument method forwards to the
        // two-argument onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 2) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_avatar, parent, false)
            AvatarViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_avatar_add, parent, false)
            AddViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 2) {
            val viewHolder = holder as AvatarViewHolder
            viewHolder.bind(items[position])
        } else {
            // The add cell only needs its click handler, which calls Listener.onAddClicked.
            ViewUtils.findViewById(holder.itemView, R.id.avatar_add)
                    .setOnClickListener { view: View ->
                        onAddClicked(view)
                    }
        }
    }

    /**
     * Shows one avatar with its image, upload progress, error overlay and remove button. Its click
     * handlers read adapterPosition at click time, so the index reflects any drags and diffs made
     * since the last bind.
     */
    inner class AvatarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private fun onRemoveClicked(view: View) {
            listener.onRemoveClicked(adapterPosition)
        }

        private fun onRetryClicked(view: View) {
            listener.onRetryClicked(adapterPosition)
        }

        private fun onAvatarClicked(view: View) {
            listener.onAvatarClicked(items[adapterPosition])
        }

        fun bind(item: AvatarItem?) {
            val progressView = ViewUtils.findViewById(itemView, R.id.view_progress)
            val avatarView = ViewUtils.findImageView(itemView, R.id.avatar_square)
            val tvProgress = ViewUtils.findTextView(itemView, R.id.tv_upload_progress)
            val errorView = ViewUtils.findViewById(itemView, R.id.view_upload_error)
            val btnRemove = ViewUtils.findViewById(itemView, R.id.btn_remove)

            if (item != null) {
                // state 6 shows the remote copy, every other state the local source
                var filePath = if (item.state == 6) {
                    item.remoteUrl
                } else {
                    item.sourcePath
                }

                // Glide takes either a URL or a file path string here and loads it center-cropped
                // into the square view.
                val options = RequestOptions()
                        .centerCrop()
                Glide.with(itemView.context).load(filePath).apply(options)
                        .into(avatarView)

                // the retry view is shown for states 3 and 5
                when (item.state) {
                    3, 5 -> errorView.visibility = View.VISIBLE
                    else -> errorView.visibility = View.GONE
                }

                when (item.state) {
                    AvatarItem.STATE_UPLOADING -> {
                        progressView.visibility = View.VISIBLE
                        Logger2.log("update progress = " + item?.progress)
                        // A progress of 42, for example, is shown as 42%.
                        tvProgress.text = String.format("%d%%", item?.progress)
                    }
                    else -> progressView.visibility = View.GONE
                }
            }

            // These listeners are set even for a null item, so the tile stays clickable.
            btnRemove.setOnClickListener { view -> onRemoveClicked(view) }
            errorView.setOnClickListener { view -> onRetryClicked(view) }
            avatarView.setOnClickListener { view -> onAvatarClicked(view) }
        }
    }

    inner class AddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
