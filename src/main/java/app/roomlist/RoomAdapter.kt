/*
 * Backs the room list with a list of nullable rooms: null is the loading placeholder, a room with
 * id 0 uses the welcome cell, and any other room uses the normal cell. The fragment replaces rows
 * with setRooms, extends them with appendRooms, and brackets each page with removeLoadingItem and
 * addLoadingItem. Host online-status updates started by setRooms are batched into at most one full
 * refresh per second.
 */
package app.roomlist

import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed2.EmptyViewHolder
import app.model2.Room
import app.model2.UserProfile
import com.tortefen.mykara.R

class RoomAdapter(
        private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null entries mark the loading row that addLoadingItem appends at the end.
     */
    private var rooms: MutableList<Room?> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getItemViewType returns 1, 2, or 0 for the null loading row, which gets the loading
        // layout.
        when (viewType) {
            1 -> {
                return RoomViewHolder(
                        LayoutInflater.from(parent.context).inflate(
                                R.layout.item_room_cell2, parent, false))
            }
            2 -> {
                return RoomViewHolder(
                        LayoutInflater.from(parent.context).inflate(
                                R.layout.item_room_cell2_welcome, parent, false))
            }
        }
        return EmptyViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.item_room_cell, parent, false))
    }

    /**
     * Only RoomViewHolder rows with a non-null room are bound; the loading row carries no data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RoomViewHolder) {
            val room = rooms[position]
            if (room != null) {
                holder.bind(room, listener)
            }
        }
    }

    override fun getItemCount(): Int {
        return rooms.size
    }

    /**
     * After replacing the rows, asks each host that canRefresh for its online status; each answer
     * schedules a delayed full refresh instead of updating a single row.
     */
    fun setRooms(items: List<Room>) {
        rooms.clear()
        rooms.addAll(items)
        notifyDataSetChanged()
        for (room in items) {
            val host = room.hostUser
            if (host != null && host.canRefresh()) {
                host.fetchOnlineStatus { account ->
                    onAccountUpdated(this@RoomAdapter, account)
                }
            }
        }
    }

    /**
     * Notifies only the new range, which starts at the old size, and starts no online-status
     * fetch.
     */
    fun appendRooms(items: List<Room>) {
        val insert = rooms.size
        rooms.addAll(items)
        notifyItemRangeInserted(insert, items.size)
    }

    override fun getItemViewType(position: Int): Int {
        if (rooms[position] == null) {
            return 0
        }
        if ((rooms[position] as Room).id == 0L) {
            return 2
        }
        return 1
    }

    fun addLoadingItem() {
        // Adds nothing to an empty list or after an existing placeholder, so repeated calls cannot
        // stack loading rows.
        if (rooms.size > 0 && rooms.lastOrNull() != null) {
            rooms.add(null)
            notifyItemInserted(rooms.lastIndex)
        }
    }

    fun removeLoadingItem() {
        if (rooms.size > 0 && rooms.lastOrNull() == null) {
            // After removal, the placeholder's old index equals the new lastIndex + 1, which is
            // the position reported.
            rooms.removeAt(rooms.lastIndex)
            notifyItemRemoved(rooms.lastIndex + 1)
        }
    }

    private var notifyScheduled = false
    private fun onAccountUpdated(adapter: RoomAdapter, account: UserProfile) {
        adapter.scheduleNotify()
    }

    private fun notifyDelayed(adapter: RoomAdapter) {
        adapter.notifyScheduled = false
        adapter.notifyDataSetChanged()
    }

    /**
     * While a refresh is pending, further calls do nothing, so many status answers within 1000 ms
     * cause a single notifyDataSetChanged; notifyDelayed resets the flag.
     */
    private fun scheduleNotify() {
        if (!notifyScheduled) {
            notifyScheduled = true
            Handler().postDelayed({ notifyDelayed(this) }, 1000)
        }
    }

    interface Listener {
        fun onRoomShare(room: Room)
        fun onAccountClick(account: UserProfile)
        fun onRoomClick(room: Room?)
        fun onRoomEnter(room: Room?)
    }
}
