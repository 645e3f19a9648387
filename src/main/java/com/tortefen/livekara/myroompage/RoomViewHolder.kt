/*
 * Binds one Room to a list row: its name, description, joining count, cover image, point label and
 * expired marker. Each bind reattaches the invite, share, join and melmevan click handlers, which
 * call the given RoomClickListener with this row's room.
 */
package com.tortefen.livekara.myroompage

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.model2.Room
import v9.AppConfig
import com.tortefen.mykara.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import app.util.ViewUtils

class RoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface RoomClickListener {
        fun onJoinClick(vtRoom: Room?)
        fun onInviteClick(vtRoom: Room)
        fun onShareClick(vtRoom: Room)
        fun onMelmevanClick(vtRoom: Room)
    }

    fun bind(vtRoom: Room, listener: RoomClickListener) {

        ViewUtils.findTextView(itemView, R.id.tv_room_name).text = vtRoom.name
        ViewUtils.findTextView(itemView, R.id.status_text).text = vtRoom.description
        ViewUtils.findTextView(itemView, R.id.tv_count_joining).setText(vtRoom.countJoining.toString())

        // The signature keys Glide's cache on thumbnailVersion, so a new version reloads the cover
        // even when the thumbnail address has not changed.
        Glide.with(itemView.context).load(vtRoom.thumbnail).apply(
            RequestOptions() .centerCrop()
            .signature(ObjectKey(vtRoom.thumbnailVersion))).into( ViewUtils.findImageView(itemView, R.id.img_room_cover) )

        // Both markers are reset first because a recycled row keeps the previous room's
        // visibility. The temporarily-closed marker is never shown by this method.
        ViewUtils.findView(itemView, R.id.view_room_expired).visibility = View.GONE
        ViewUtils.findView(itemView, R.id.view_room_temporarily_close).visibility = View.GONE
        // A state of 2 or more, for example 3, shows the expired marker. States 0 and 1 leave it
        // hidden.
        if( vtRoom.state >=2 ){
            ViewUtils.findView(itemView, R.id.view_room_expired).visibility = View.VISIBLE
        }

        // The listeners are replaced on every bind, so a recycled row calls back with its current
        // room and not an earlier one.
        ViewUtils.findView(itemView, R.id.invite).setOnClickListener {
            listener.onInviteClick(vtRoom)
        }
        ViewUtils.findView(itemView, R.id.share).setOnClickListener {
            listener.onShareClick(vtRoom)
        }
        ViewUtils.findView(itemView, R.id.btnJoin).setOnClickListener {
            listener.onJoinClick(vtRoom)
        }


        val exPoint = vtRoom.exPoint
        // A negative exPoint clears the point label.
        if( exPoint >=0 ) {
            // A point of 0 is still formatted and shown, because only negative values clear the
            // label.
            val pointValue = AppConfig.formatCompactNumber( exPoint.toDouble() )
            ViewUtils.findTextView(itemView, R.id.tv_room_point).text = pointValue
        } else {
            ViewUtils.findTextView(itemView, R.id.tv_room_point).text = ""
        }


        ViewUtils.findView(itemView, R.id.btnMelmevan).setOnClickListener {
            listener.onMelmevanClick(vtRoom)
        }
    }
}
