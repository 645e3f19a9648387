/*
 * Fills one request row from a QueueEntry: a 1-based order number, the avatar, a song name or MC
 * title, and the username. Its remove and approve buttons forward to the listener's onTurnSwiped
 * and onTurnDragged.
 */
package songrequest

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.avatar2.AvatarBinder
import app.liveroom.queue.TurnListAdapter
import app.model2.QueueEntry
import app.util.ViewUtils
import com.tortefen.mykara.R

class SongViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind(vtRoomTurn: QueueEntry, position: Int, songActionListener: TurnListAdapter.TurnListener) {
        // bind data
        val textView = ViewUtils.findTextView(itemView, R.id.tv_order)
        // %2d right-aligns to width two, so position 0 gives " 1" and position 9 gives "10".
        val index = String.format("%2d", position + 1)
        textView.text = index
        AvatarBinder.bindAvatarFrameSafe(itemView.context, vtRoomTurn.user, false, itemView.findViewById<View>(R.id.img_user_avatar)!!)
        // Index 0 shows the song's name; any other index shows the MC request title.
        if (vtRoomTurn.index == 0) {
            val textView = ViewUtils.findTextView(itemView, R.id.tv_song_name)
            textView.text = vtRoomTurn.song.name
        } else {
            val textView = ViewUtils.findTextView(itemView, R.id.tv_song_name)
            textView.text = itemView.context.getString(R.string.mc_request_title)
        }

        val textViewArtist = ViewUtils.findTextView(itemView, R.id.tv_artist)
        textViewArtist.text = vtRoomTurn.user.username

        val btnRemove = ViewUtils.findViewById(itemView, R.id.btn_remove)
        val btnApprove = ViewUtils.findViewById(itemView, R.id.btn_approve)

        // action listener
        btnRemove.setOnClickListener {
            songActionListener.onTurnSwiped(vtRoomTurn, position)
        }
        btnApprove.setOnClickListener {
            songActionListener.onTurnDragged(vtRoomTurn, position)
        }
    }
}
