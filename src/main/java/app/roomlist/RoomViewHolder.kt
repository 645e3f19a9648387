/*
 * Binds one Room into a recycled list row and routes taps to RoomAdapter.Listener callbacks.
 * Because rows are reused, most optional views are set explicitly to VISIBLE or GONE on every
 * bind. A room with id 0 takes a short path and skips the rest of the binding. bindToken counts
 * binds, and each bind captures its own value. The delayed effect work compares that value to the
 * current count, so work left over from a room that was bound earlier leaves the row alone.
 */
package app.roomlist

import android.os.Handler
import android.view.View
import android.widget.TextView
import app.avatar2.AvatarBinder
import v9.AppConfig
import app.util.ViewUtils.findImageView
import app.util.ViewUtils.findViewById
import app.util.ViewUtils.findViewGroup
import app.util.ViewUtils.textView
import com.airbnb.lottie.LottieDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import app.model2.EffectManager
import app.model2.Room
import app.model2.ServerApi2
import com.tortefen.mykara.R
import java.util.Locale

class RoomViewHolder : androidx.recyclerview.widget.RecyclerView.ViewHolder {
    lateinit var tv_room_name: TextView
    /**
     * Incremented on every bind. A pending effect callback acts only while its captured token
     * still equals this value.
     */
    private var bindToken = 0

    constructor(itemView: View) : super(itemView) {
    }

    fun bind(room: Room, listener: RoomAdapter.Listener) {
        val token = ++bindToken

        // For id 0, the thumbnail shown depends on whether the current profile is VIP. Only the
        // non-VIP branch wires a button, and it calls onRoomEnter with null.
        if (room.id == 0L) {
            if (AppConfig.getCurrentProfile().isVipUser) {
                itemView.findViewById<View>(R.id.thumb_liveroom)?.visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.thumb_createroom)?.visibility = View.GONE
            } else {
                itemView.findViewById<View>(R.id.thumb_liveroom)?.visibility = View.GONE
                itemView.findViewById<View>(R.id.thumb_createroom)?.visibility = View.VISIBLE

                itemView.findViewById<View>(R.id.thumb_createroom_btn)?.setOnClickListener {
                    listener.onRoomEnter(null)
                }
            }
            return
        }

        // If buttonMelmevan is absent the call throws, and the catch lets the rest of the row
        // still bind.
        try {
            itemView.findViewById<View>(R.id.buttonMelmevan)!!.setOnClickListener {
                listener.onRoomClick(room)
            }

        } catch (e: Throwable) {
        }

        this.tv_room_name = textView(itemView, R.id.tv_room_name)
        val tvUserName = textView(itemView, R.id.tv_user_name)
        val tvCountJoining = textView(itemView, R.id.tv_count_joining)

        this.tv_room_name.text = room.name
        tvUserName.text = room.hostUser?.username ?: "No name"

        tvCountJoining.text = room.countJoining.toString()


        // The signature ties Glide's cache entry to thumbnailVersion, so a new version reloads the
        // cover even when the URL is unchanged.
        Glide.with(itemView.context)
                .load(room.thumbnail)
                .apply(RequestOptions()
                        .centerCrop()
                        .signature(ObjectKey(room.thumbnailVersion))
                )
                .into(findImageView(itemView, R.id.img_room_cover))

        if (room.thumbnailEffectId > 0) {
            val thumbEffect = AppConfig.getCurrentProfile().client.findEffectById(room.thumbnailEffectId)
            if (thumbEffect != null) {
                // Posts to the Looper of the thread that calls bind. The 200 ms delay lets a
                // quickly recycled row drop stale work. The token is checked again in both
                // callbacks, because displayEffect may finish after a later rebind.
                Handler().postDelayed({
                    if (token != bindToken) return@postDelayed
                    EffectManager.displayEffect(itemView.context, thumbEffect, findViewGroup(itemView, R.id.effect_frame), true, object : ServerApi2.ResultCallback {
                        override fun onSuccess(code: Int, data: Any?) {
                            if (token == bindToken) findViewById(itemView, R.id.effect_frame).visibility = View.VISIBLE
                        }

                        override fun onError(code: Int, message: String?) {
                            if (token == bindToken) findViewById(itemView, R.id.effect_frame).visibility = View.INVISIBLE
                        }
                    })
                }, 200)


            }
        } else {
            findViewById(itemView, R.id.effect_frame).visibility = View.GONE
        }


        // Both overlays are reset before one is chosen. State 2 or higher shows the expired
        // overlay and takes precedence over the temporarily-closed one.
        findViewById(itemView, R.id.view_room_expired).visibility = View.GONE
        findViewById(itemView, R.id.view_room_temporarily_close).visibility = View.GONE

        if (room.state >= 2) {
            findViewById(itemView, R.id.view_room_expired).visibility = View.VISIBLE

        } else if (!room.isFreeActivity && !room.isMaster) {
            findViewById(itemView, R.id.view_room_temporarily_close).visibility = View.VISIBLE

        }

        // Visible only when password is non-null and contains a non-blank character; null, "" and
        // "  " all hide the lock.
        findViewById(itemView, R.id.icon_lock).visibility = if (room.password?.isBlank() == false) View.VISIBLE else View.GONE

        findViewById(itemView, R.id.img_room_cover_frame).setOnClickListener {
            listener.onRoomEnter(room)
        }

        findViewById(itemView, R.id.btn_room_more).setOnClickListener {
            listener.onRoomShare(room)
        }

        findViewById(itemView, R.id.img_room_cover).setOnClickListener {
            listener.onRoomEnter(room)
        }

        findViewById(itemView, R.id.img_user_avatar).setOnClickListener {
            listener.onAccountClick(room.hostUser)
        }

        // With no hostUser, no avatar frame is set up and the repeat count is skipped.
        val avatarFrame = room.hostUser?.let { AvatarBinder.setupAvatarFrame(itemView.context, it, itemView) }
        avatarFrame?.repeatCount = LottieDrawable.INFINITE


        val exPoint = AppConfig.formatCompactNumber(room.exPoint.toDouble())
        textView(itemView, R.id.tv_room_favor_point).text = exPoint

        // The badge appears only above 1.0, e.g. 1.5 displays as "x1.5". Locale.US keeps the
        // decimal separator a dot.
        if (room.factorExPoint > 1.0f) {
            findViewById(itemView, R.id.view_room_booth_factor).visibility = View.VISIBLE
            textView(itemView, R.id.tv_room_boost_factor).text = String.format(Locale.US, "x%.1f", room.factorExPoint)
        } else {
            findViewById(itemView, R.id.view_room_booth_factor).visibility = View.GONE
        }

        // Same rule for totalFactor: 1.0 or less hides the badge.
        if (room.totalFactor > 1.0f) {
            findViewById(itemView, R.id.view_room_dkn).visibility = View.VISIBLE
            textView(itemView, R.id.tv_room_dkn).text = String.format(Locale.US, "x%.1f", room.totalFactor)
        } else {
            findViewById(itemView, R.id.view_room_dkn).visibility = View.GONE
        }

        if (room.isSelfie) {
            findViewById(itemView, R.id.icon_camera).visibility = View.VISIBLE
        }else {
            findViewById(itemView, R.id.icon_camera).visibility = View.GONE
        }
    }
}
