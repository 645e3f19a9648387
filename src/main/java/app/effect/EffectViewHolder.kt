/*
 * Builds a standalone item view for one subscribed effect and fills it with the effect's name,
 * subscription status, selection check and preview. Callers first call configure to supply the
 * Context and item width, then call bind with a Subscription2. bind picks a layout-specific method
 * by the effect's type. Each of those inflates a fresh rootView, looks up its child views into the
 * shared lateinit fields, calls updateCheckVisibility and, for a non-zero effect id, calls
 * applyEffectStatus. Most variants then start an animation through EffectManager and hide a
 * progress bar in its completion callback; the avatar variant instead hands the frame to
 * AvatarBinder.
 */
package app.effect

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.avatar2.AvatarBinder
import app.model2.Effect
import app.model2.EffectManager
import app.model2.Subscription2
import v9.AppConfig
import com.tortefen.mykara.R
import com.tortefen.mykara.utils.LottieAnimationViewEx
import kotlin.jvm.internal.Ref
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

/**
 * Each bind reassigns rootView and the view fields that variant looks up from a newly inflated
 * layout, so after a rebind those fields point at the new layout.
 */
class EffectViewHolder {

    /**
     * Width in pixels applied to every inflated rootView; it stays 0 until configure is called, so
     * binding first would give zero-width items.
     */
    private var itemWidth = 0

    lateinit var avatar: ImageView
    lateinit var tvName: TextView
    lateinit var tvStatus: TextView
    lateinit var imgCheck: ImageView
    /**
     * Every variant hides this right after lookup, and only applyEffectStatus shows it again, for
     * expired or offered effects.
     */
    lateinit var imgLock: View
    lateinit var lottieAnimationView: LottieAnimationViewEx

    lateinit var context: Context
    /**
     * Set by bind before any variant runs; applyEffectStatus and updateCheckVisibility read its
     * expiry data and its effect.
     */
    lateinit var effectSubscripted: Subscription2
    /**
     * Inflated with a null parent, which drops the layout's own root layout params, so every
     * variant assigns layoutParams explicitly.
     */
    lateinit var rootView: View

    private fun bindAvatarEffect() {
        rootView = LayoutInflater.from(context).inflate(R.layout.effect_avatar_with_name, null)
        // Width comes from itemWidth and height wraps content here and in the join-room layout;
        // the room and VIP layouts use MATCH_PARENT height instead.
        val params = ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        rootView.layoutParams = params
        lottieAnimationView = rootView.findViewById<View>(R.id.effect_anim) as LottieAnimationViewEx
        avatar = rootView.findViewById<View>(R.id.avatar) as ImageView
        tvName = rootView.findViewById<View>(R.id.effect_name) as TextView
        tvStatus = rootView.findViewById<View>(R.id.effect_status) as TextView
        imgCheck = rootView.findViewById<View>(R.id.effect_selected) as ImageView
        imgLock = rootView.findViewById<View>(R.id.effect_lock)!!
        imgLock.setVisibility(View.GONE)
        val avatarFrame = rootView.findViewById<View>(R.id.avatar_frame)!!
        val effect = effectSubscripted.effect
        tvName.text = effect.name
        updateCheckVisibility()
        // An effect id of 0 stops after the name and check, so the frame gets no status styling
        // and is not bound through AvatarBinder.
        if (effect.id == 0L) {
            return
        }

        // Status styling targets the frame view, so an expired avatar dims its frame rather than
        // an animation.
        applyEffectStatus(effect, avatarFrame)
        AvatarBinder.bindAvatarFrameItem(context, effect, avatarFrame)
    }

    private fun bindJoinRoomEffect() {
        rootView = LayoutInflater.from(context).inflate(R.layout.effect_joinroom, null)
        val params = ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        rootView.layoutParams = params
        lottieAnimationView = rootView.findViewById<View>(R.id.effect_anim) as LottieAnimationViewEx
        tvName = rootView.findViewById<View>(R.id.effect_name) as TextView
        tvStatus = rootView.findViewById<View>(R.id.effect_status) as TextView
        imgCheck = rootView.findViewById<View>(R.id.effect_selected) as ImageView
        imgLock = rootView.findViewById<View>(R.id.effect_lock)!!
        imgLock.setVisibility(View.GONE)
        val effect = effectSubscripted.effect
        tvName.text = effect.name
        updateCheckVisibility()
        // Id 0 is shown as the no-effect entry: status text and animation are hidden and the
        // img_noeffect placeholder appears instead.
        if (effect.id == 0L) {
            tvStatus.visibility = View.GONE
            lottieAnimationView.visibility = View.GONE
            rootView.findViewById<View>(R.id.img_noeffect)!!.visibility = View.VISIBLE
            return
        }

        applyEffectStatus(effect, lottieAnimationView)

        // The progress bar is held in a Ref.ObjectRef so the completion lambda below reads the
        // same reference; the bar stays visible until that callback fires.
        val progressBar = Ref.ObjectRef<ProgressBar?>()
        progressBar.element = rootView.findViewById<View?>(R.id.effect_anim_progress) as ProgressBar?
        progressBar.element!!.setVisibility(View.VISIBLE)

        // The callback hides the progress bar whether or not playback succeeded, and it ignores
        // the status and success arguments.
        EffectManager.playEffectWithCallback(
            context,
            effect,
            lottieAnimationView,
            EffectManager.isAboveAndroid7()
        ) { status, success ->
            progressBar.element!!.visibility = View.GONE
        }
    }

    private fun bindRoomNonSelfieEffect() {
        rootView = LayoutInflater.from(context).inflate(R.layout.effect_room_nonselfie, null)
        val params = ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        rootView.layoutParams = params
        lottieAnimationView = rootView.findViewById<View>(R.id.effect_anim) as LottieAnimationViewEx
        tvName = rootView.findViewById<View>(R.id.effect_name) as TextView
        tvStatus = rootView.findViewById<View>(R.id.effect_status) as TextView
        imgCheck = rootView.findViewById<View>(R.id.effect_selected) as ImageView
        imgLock = rootView.findViewById<View>(R.id.effect_lock)!!
        imgLock.setVisibility(View.GONE)
        // A demo, when present, only supplies the animation; the name, the zero-id check and the
        // status styling below still use the subscription's own effect.
        val effect = if (effectSubscripted.effect.demo != null) effectSubscripted.effect
            .demo else effectSubscripted.effect
        tvName.text = effectSubscripted.effect.name
        updateCheckVisibility()
        if (effectSubscripted.effect.id == 0L) {
            tvStatus.visibility = View.GONE
            lottieAnimationView.visibility = View.GONE
            rootView.findViewById<View>(R.id.img_noeffect)!!.visibility = View.VISIBLE
            return
        }

        applyEffectStatus(effectSubscripted.effect, lottieAnimationView)
        val progressBar = Ref.ObjectRef<ProgressBar?>()
        progressBar.element = rootView.findViewById<View?>(R.id.effect_anim_progress) as ProgressBar?
        progressBar.element!!.setVisibility(View.VISIBLE)
        EffectManager.playEffectWithCallback(
            context,
            effect,
            lottieAnimationView,
            EffectManager.isAboveAndroid7()
        ) { status, success ->
            progressBar.element!!.visibility = View.GONE
            // Once loaded, the preview loops without end, because Lottie treats a repeat count of
            // -1 as infinite.
            lottieAnimationView.repeatCount = -1
        }
    }

    private fun bindRoomAvatarEffect() {
        rootView = LayoutInflater.from(context).inflate(R.layout.effect_room_avatar, null)
        val params = ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        rootView.layoutParams = params
        lottieAnimationView = rootView.findViewById<View>(R.id.effect_anim) as LottieAnimationViewEx
        tvName = rootView.findViewById<View>(R.id.effect_name) as TextView
        tvStatus = rootView.findViewById<View>(R.id.effect_status) as TextView
        imgCheck = rootView.findViewById<View>(R.id.effect_selected) as ImageView
        imgLock = rootView.findViewById<View>(R.id.effect_lock)!!
        imgLock.setVisibility(View.GONE)
        // Unlike bindRoomNonSelfieEffect, the demo (when present) drives the name, the zero-id
        // check and the status styling as well as playback.
        val effect = if (effectSubscripted.effect.demo != null) effectSubscripted.effect
            .demo else effectSubscripted.effect
        val room = AppConfig.currentProfile.user.myRoom
        tvName.text = effect.name
        updateCheckVisibility()
        if (effect.id == 0L) {
            tvStatus.visibility = View.GONE
            lottieAnimationView.visibility = View.GONE
            rootView.findViewById<View>(R.id.img_noeffect)!!.visibility = View.VISIBLE
            return
        }
        if (room != null) {
            if (room.thumbnail != null) {
                val view = rootView.findViewById<View?>(R.id.thumb) as ImageView?
                val options = RequestOptions().signature(ObjectKey(room.thumbnailVersion))
                Glide.with(view!!.context).load(room.thumbnail)
                    .apply(options).into(view)
            }
        }

        applyEffectStatus(effect, lottieAnimationView)
        val progressBar = Ref.ObjectRef<ProgressBar?>()
        progressBar.element = rootView.findViewById<View?>(R.id.effect_anim_progress) as ProgressBar?
        progressBar.element!!.setVisibility(View.VISIBLE)
        EffectManager.playEffectWithCallback(
            context,
            effect,
            lottieAnimationView,
            EffectManager.isAboveAndroid7()
        ) { status, success ->
            progressBar.element!!.visibility = View.GONE
        }
    }

    private fun bindVipEffect() {
        rootView = LayoutInflater.from(context).inflate(R.layout.effect_vip_item, null)
        val params = ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        rootView.layoutParams = params
        lottieAnimationView = rootView.findViewById<View>(R.id.effect_anim) as LottieAnimationViewEx
        tvName = rootView.findViewById<View>(R.id.effect_name) as TextView
        tvStatus = rootView.findViewById<View>(R.id.effect_status) as TextView
        imgCheck = rootView.findViewById<View>(R.id.effect_selected) as ImageView
        imgLock = rootView.findViewById<View>(R.id.effect_lock)!!
        imgLock.setVisibility(View.GONE)
        val effect = effectSubscripted.effect
        tvName.text = effect.name
        updateCheckVisibility()
        // Id 0 returns here without starting an animation, and the lock stays hidden.
        if (effect.id == 0L) {
            return
        }
        applyEffectStatus(effect, lottieAnimationView)
        val progressBar = Ref.ObjectRef<ProgressBar?>()
        progressBar.element = rootView.findViewById<View?>(R.id.effect_anim_progress) as ProgressBar?
        progressBar.element!!.setVisibility(View.VISIBLE)
        EffectManager.playEffectWithCallback(
            context,
            effect,
            lottieAnimationView,
            EffectManager.isAboveAndroid7()
        ) { status, success ->
            progressBar.element!!.visibility = View.GONE
        }
    }

    /**
     * A positive subscription id means the effect is owned, either expired or counting down;
     * otherwise isOffered decides between a buy prompt with a lock and no lock. The view argument
     * is the one dimmed to half alpha when expired.
     */
    private fun applyEffectStatus(effect: Effect, view: View) {
        if (effectSubscripted.id > 0) {
            if (effectSubscripted.isExpired) {
                // Special-type subscriptions get no expired styling here; they fall through to the
                // status-line hiding at the end.
                if (!effectSubscripted.isSpecialType()) {
                    imgLock.visibility = View.VISIBLE
                    tvStatus.text = context.getString(R.string.effect_expired)
                    tvStatus.setTextColor(-0x10000)
                    tvName.setTextColor(-0x807e67)
                    view.apply {
                        alpha = 0.5f
                    }
                }
            } else {
                val remainingSeconds = effectSubscripted.getRemainingSeconds()
                val secondsPerDay: Long = 86400
                // partial days count as a whole day
                val days =
                    remainingSeconds / secondsPerDay + (if (remainingSeconds % secondsPerDay > 0) 1 else 0)
                // Worked values: 90000 s gives 1 + 1 = 2 days and 86400 s gives exactly 1. A
                // remainder of -5 s gives 0 and shows 0. A remainder of -100000 s gives -1 + 0 =
                // -1, which is shown as 1.
                val daysLeft = if (days >= 0) days else 1
                imgLock.visibility = View.GONE

                tvStatus.text = String.format(
                    context.getString(R.string.effect_remains_to_expire), daysLeft
                )
                tvStatus.setTextColor(-0x7f7f80)
                // A positive expiredTime returns here, so the special-type hiding at the end is
                // skipped and the countdown stays visible.
                if (effectSubscripted.expiredTime > 0) {
                    return
                }
            }
        } else if (effect.isOffered) {
            tvStatus.text = context.getString(R.string.buy_now)
            tvStatus.setTextColor(-0x7f7f80)
            imgLock.visibility = View.VISIBLE
        } else {
            imgLock.visibility = View.GONE
        }
        // Reached on every path except an active subscription with a positive expiredTime.
        if (effectSubscripted.isSpecialType()) {
            tvStatus.visibility = View.GONE
        }
    }

    /**
     * Must run before bind, since the variants read context and itemWidth; it returns this so the
     * call can be chained with bind.
     */
    fun configure(context: Context, itemWidth: Int): EffectViewHolder {
        this.context = context
        this.itemWidth = itemWidth
        return this
    }

    /**
     * Shows imgCheck when this effect's id matches the current profile's selection for its type:
     * avatarEffect for 0, effectIdJoin for 1, the room's thumbnailEffectId for 2,
     * backgroundEffectId for 3 and effectIdVip for 5. It needs bind to have assigned
     * effectSubscripted and imgCheck first, and any other type leaves imgCheck as it was.
     */
    fun updateCheckVisibility() {
        val effect = effectSubscripted.effect
        val profile = AppConfig.currentProfile.user
        if (imgCheck == null) return
        if (effect.type == 0) {
            if (profile.avatarEffect.id == effect.id) {
                imgCheck.visibility = View.VISIBLE
            } else {
                imgCheck.visibility = View.GONE
            }
        } else if (effect.type == 1) {
            if (profile.effectIdJoin == effect.id) {
                imgCheck.visibility = View.VISIBLE
            } else {
                imgCheck.visibility = View.GONE
            }
        } else if (effect.type == 2) {
            // Without a room of the user there is no selection to match, so the check is hidden.
            val room = AppConfig.currentProfile.user.myRoom
            if (room != null) {
                var enable = false
                if (effect.type == 2) enable = room.thumbnailEffectId == effect.id
                if (effect.type == 3) enable = room.backgroundEffectId == effect.id
                if (enable) {
                    imgCheck.visibility = View.VISIBLE
                } else {
                    imgCheck.visibility = View.GONE
                }
            } else {
                imgCheck.visibility = View.GONE
            }
        } else if (effect.type == 3) {
            val room = AppConfig.currentProfile.user.myRoom
            var enable = false
            if (room != null) {
                if (effect.type == 2) enable = room.thumbnailEffectId == effect.id
                if (effect.type == 3) enable = room.backgroundEffectId == effect.id
            }
            if (enable) {
                imgCheck.visibility = View.VISIBLE
            } else {
                imgCheck.visibility = View.GONE
            }
        } else if (effect.type == 5) {
            if (profile.effectIdVip == effect.id) {
                imgCheck.visibility = View.VISIBLE
            } else {
                imgCheck.visibility = View.GONE
            }
        }
    }

    /**
     * The subscription is stored first because every variant and helper reads it. A type other
     * than 0, 1, 2, 3 or 5 matches no branch, so nothing is inflated and rootView keeps its
     * previous value.
     */
    fun bind(effectSubscripted: Subscription2) {
        this.effectSubscripted = effectSubscripted

        // Type 2 maps to the room-avatar layout and 3 to the non-selfie layout;
        // updateCheckVisibility matches them against thumbnailEffectId and backgroundEffectId
        // respectively.
        when (effectSubscripted.effect.type) {
            0 -> bindAvatarEffect()
            1 -> bindJoinRoomEffect()
            2 -> bindRoomAvatarEffect()
            3 -> bindRoomNonSelfieEffect()
            5 -> bindVipEffect()
        }
    }
}
