/*
 * Shows a room's song queue in a RecyclerView, either as a sorted queue headed by a placeholder
 * row for adding a song, or as a history list. submitTurns refills the backing list and, in sorted
 * mode, puts a blank QueueEntry at index 0 and sets positionOffset to 1 so the listener gets
 * positions without the placeholder. While dragging, onItemSelected records the start row,
 * onItemMoved reorders the list one swap at a time, and onItemReleased reports a single
 * onTurnMoved. The more button, shown to the room master or the entry's owner, forwards to
 * onTurnClick.
 */
package app.liveroom.queue

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.avatar2.AvatarBinder
import app.liveroom.RoomController
import app.model2.QueueEntry
import v9.AppConfig
import app.util.DragSwipeListener
import app.util.ViewUtils
import app.util2.AppHelper
import com.tortefen.mykara.BaseApplication
import com.tortefen.mykara.R
import com.bumptech.glide.Glide
import songrequest.SongViewHolder
import java.util.Collections

/**
 * mode 1 gives the sorted queue with its placeholder row; any other value shows history rows bound
 * by SongViewHolder.
 */
class TurnListAdapter(
    val vtLiveRoom: RoomController,
    val listener: TurnListener,
    val mode: Int = 1
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragSwipeListener {

    companion object {
        private const val VIEW_TYPE_SORTED_QUEUE_ENTRY = 1
        private const val VIEW_TYPE_HISTORY_QUEUE_ENTRY = 2
        private const val VIEW_TYPE_EMPTY = 3
    }

    interface TurnListener {
        fun onTurnClick(turn: QueueEntry)
        fun onAddClick()
        fun canMoveTo(turn: QueueEntry, position: Int) : Boolean
        fun onTurnSwiped(turn: QueueEntry, position: Int)
        fun onTurnDragged(turn: QueueEntry, position: Int)
        fun onTurnMoved(turn: QueueEntry, from: Int, to: Int)
    }

    /**
     * Backing list for every row, placeholder included, so adapter positions index it directly.
     */
    private val turns = mutableListOf<QueueEntry>()
    /**
     * Subtracted from adapter positions before they reach the listener; stays 0 in history mode
     * and becomes 1 after submitTurns runs in sorted mode.
     */
    private var positionOffset = 0

    /**
     * In sorted mode this keeps the placeholder and the first queued entry fixed; in history mode
     * it fixes the first two entries.
     */
    override fun isDraggable(position: Int): Boolean {
        //The first two positions cannot be dragged
        if (position == 0 || position == 1)
            return false

        return true
    }

    override fun onItemSwiped(position: Int) {

    }



    override fun onItemMoved(moveFrom: Int, moveTo: Int): Boolean {

        AppHelper.log("from $moveFrom to $moveTo")

        //Nothing moves from position 0 or onto positions 0 and 1
        if (moveFrom == 0 || moveTo == 0 || moveTo == 1)
            return false

        //The listener decides whether the target position may be taken
        if (moveTo < turns.size) {

            // The listener sees the entry now at the target and the raw adapter position, not
            // offset; a target at or past turns.size skips this check.
            val toTurn: QueueEntry = turns[moveTo]

            if (!listener.canMoveTo(toTurn, moveTo))
                return false
        }

        // Adjacent swaps shift the rows in between by one, e.g. moving 4 to 2 swaps 4 with 3, then
        // 3 with 2, leaving the dragged entry at 2 and the old entries 2 and 3 at 3 and 4.
        if (moveFrom < moveTo) {
            for (i in moveFrom until moveTo) {
                Collections.swap(turns, i, i + 1)
            }
        } else {
            for (i in moveFrom downTo moveTo + 1) {
                Collections.swap(turns, i, i - 1)
            }
        }
        // Raw positions are used here because turns already includes the placeholder.
        notifyItemMoved(moveFrom, moveTo)

        AppHelper.log("onMove from $moveFrom to $moveTo")

        return true
    }

    /**
     * Adapter position where the current drag began; -1 until the first onItemSelected.
     */
    private var dragFromPosition = -1
    private var dragToPosition = -1
    override fun onItemSelected(position: Int) {
        dragFromPosition = position
    }

    /**
     * Reports only when the row ended somewhere else; the entry is read at dragToPosition because
     * onItemMoved already moved it there, and both positions drop positionOffset, e.g. adapter 2
     * to 4 becomes 1 to 3 in sorted mode.
     */
    override fun onItemReleased(position: Int) {
        dragToPosition = position
        AppHelper.log("onItemDrop from $dragFromPosition to $dragToPosition")

        if (dragToPosition != dragFromPosition) {
            // Any Throwable from indexing or from the listener is printed and swallowed, so a drop
            // does not throw.
            try {
                listener.onTurnMoved(
                    turns[dragToPosition],
                    dragFromPosition - positionOffset,
                    dragToPosition - positionOffset
                )

            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
    }


    fun submitTurns(list: List<QueueEntry>) {
        val old = this.turns

        this.turns.clear()

        // The placeholder entry at index 0 is what getItemViewType renders as the empty view type.
        if (mode == VIEW_TYPE_SORTED_QUEUE_ENTRY) {
            this.positionOffset = 1
            this.turns.add(QueueEntry())
        }

        this.turns.addAll(list)

        val diffResult = DiffUtil.calculateDiff(TurnDiffCallback(old, this.turns))
        diffResult.dispatchUpdatesTo(this)
        notifyDataSetChanged()
    }

    override fun getItemCount() = turns.size

    /**
     * Sorted mode: row 0 is the add placeholder and every other row a queue entry; other modes
     * show only history rows.
     */
    override fun getItemViewType(position: Int): Int {
        if (mode == VIEW_TYPE_SORTED_QUEUE_ENTRY) {
            if (position == 0) return VIEW_TYPE_EMPTY;
            return VIEW_TYPE_SORTED_QUEUE_ENTRY
        }
        return VIEW_TYPE_HISTORY_QUEUE_ENTRY
    }

    /**
     * Placeholder and queue rows share TurnViewHolder, the placeholder's click going to
     * onAddClick; history rows use SongViewHolder, which receives the listener at bind time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_SORTED_QUEUE_ENTRY -> TurnViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_order_song, parent, false))

            VIEW_TYPE_EMPTY -> {
                val emptyView = LayoutInflater.from(parent.context).inflate(R.layout.item_hatthu_cell, parent, false)
                emptyView.setOnClickListener(this::onEmptyViewClicked)
                TurnViewHolder(emptyView)
            }

            else -> SongViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_request_song, parent, false))
        }
    }




    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TurnViewHolder) {
            holder.bind(turns[position])
        } else if (holder is SongViewHolder) {
            holder.bind(turns[position], position, listener)
        }
    }



    private fun onEmptyViewClicked(view: View?) {
        this.listener.onAddClick()
    }


    inner class TurnViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set on every bind; onClick reads it, so a click must come after the row is bound.
         */
        lateinit var turn: QueueEntry

        fun bind(vtRoomTurn: QueueEntry) {

            turn = vtRoomTurn
            // Rows with no entryId, such as the placeholder, skip all field binding.
            val isEmpty = vtRoomTurn.entryId == null
            if (isEmpty) {
                bindEmptyView(itemView)
                return
            }

            val orderTextView = ViewUtils.findTextView(itemView, R.id.tv_order)
            // priority is shown one-based and padded to two characters, e.g. priority 0 becomes "
            // 1".
            val order = String.format("%2d", vtRoomTurn.priority + 1)
            orderTextView.text = order

            val user = vtRoomTurn.user
            val imgUserAvatar = ViewUtils.findView(itemView, R.id.img_user_avatar)
            AvatarBinder.bindAvatarFrameForAccount(itemView.context, user, false, imgUserAvatar)

            ViewUtils.findTextView(itemView, R.id.tv_song_name).text = vtRoomTurn.song.name

            ViewUtils.findTextView(itemView, R.id.tv_artist).text = vtRoomTurn.user.username

            // Both badges are hidden first because views are recycled; the checks below show them
            // again for the entries that need them.
            ViewUtils.findView(itemView, R.id.img_playing).setVisibility(View.GONE)
            ViewUtils.findView(itemView, R.id.img_priority).setVisibility(View.GONE)

            if (mode == VIEW_TYPE_SORTED_QUEUE_ENTRY) {
                ViewUtils.findView(itemView, R.id.btn_more)
                    .setOnClickListener(this::onMoreClicked)
                // The more button blinks only on the current user's own entry while they still
                // have free push turns and the entry has no priority set; otherwise the static
                // icon is put back, which recycled rows need.
                if ((AppConfig.getCurrentProfile().user.getId() == turn.user.getId())
                    && ((AppConfig.getCurrentProfile().user.getPushTurnsTotalFrees() > 0) && !turn.isSetPriority))
                {
                    Glide.with(BaseApplication.getInstance()).asDrawable()
                        .load(R.drawable.more_button_blink)
                        .into(ViewUtils.findImageView(itemView, R.id.btn_more))
                } else {
                    ViewUtils.findImageView(itemView, R.id.btn_more).setImageResource(R.drawable.more_menu_button3x)
                }
            }


            // On the user's own entry the artist line becomes the your_registered_song label in
            // the theme text color, while others keep the username in gray.
            if (AppConfig.getCurrentProfile().user.getId() == vtRoomTurn.user.getId()) {
                ViewUtils.findTextView(itemView, R.id.tv_artist).text = itemView.context.getString(R.string.your_registered_song)
                ViewUtils.findTextView(itemView, R.id.tv_artist)
                    .setTextColor(AppHelper.resolveThemeColor(itemView.context, R.attr.text_color))
            } else {
                ViewUtils.findTextView(itemView, R.id.tv_artist)
                    .setTextColor(itemView.context.resources.getColor(R.color.textGray))
            }

            if (vtRoomTurn.isLocked) {
                ViewUtils.findView(itemView, R.id.img_playing).visibility = View.VISIBLE
                if (AppConfig.getCurrentProfile().user.getId() == vtRoomTurn.user.getId()) {
                    ViewUtils.findView(itemView, R.id.img_playing).visibility = View.VISIBLE
                }
            }

            if (vtRoomTurn.isSetPriority) {
                ViewUtils.findView(itemView, R.id.img_priority).visibility = View.VISIBLE
            }

            // Only the room master or the entry's owner gets the more button; everyone else has it
            // removed from layout.
            if (vtLiveRoom.isMaster() || (AppConfig.getCurrentProfile().user.getId() == vtRoomTurn.user.getId())) {
                ViewUtils.findView(itemView, R.id.btn_more).visibility = View.VISIBLE
            } else {
                ViewUtils.findView(itemView, R.id.btn_more).visibility = View.GONE
            }

        }

        private fun onMoreClicked(view: View?) {
            onClick()
        }

        fun onClick() {
            listener.onTurnClick(turn)
        }


    }

    fun bindEmptyView(itemView: View) {
        // Placeholder rows need no extra binding
    }

}
