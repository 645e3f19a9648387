/*
 * Binds circular user avatars and optional animated effect frames into Android views. Avatar
 * images load through Glide with a circle crop, a themed default placeholder, and a cache
 * signature built from the URL, the avatar version or the view size, so a cached bitmap is not
 * reused once any of these changes. The frame binders find the frame view inside a given layout,
 * size the effect animation to the frame and shrink the inner avatar to 49/65 of the frame width.
 * They then play or hide the effect, load the avatar, and show or hide the chat-status icon.
 * Several entry points choose the effect from the account before delegating to bindAvatarFrame,
 * which always calls applyAvatarFrame with animation on.
 */
package app.avatar2

import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.tortefen.mykara.BaseApplication
import com.tortefen.mykara.R
import com.tortefen.mykara.utils.LottieAnimationViewEx
import app.util.ViewUtils
import app.json.SafeJsonObject
import app.model2.UserProfile
import app.model2.Effect
import app.model2.EffectManager
import v9.AppConfig

class AvatarBinder {
    companion object {
        /**
         * Avatar-to-frame ratio: a 65 px frame gives 49f, and a 130 px frame gives 98f.
         */
        fun scaleToSize(i: Int) = i * 49f / 65f

        /**
         * Reads the frame's layoutParams width, so it needs a positive pixel width; example: width
         * 130 gives size 98 and an offset of (130 - 98) / 2 = 16.0 for both x and y.
         */
        fun buildSizeParams(layoutView: View): SafeJsonObject {
            val overSize = layoutView.layoutParams.width
            val params = SafeJsonObject()
            val fitSize = scaleToSize(overSize)
            // The size is truncated by toInt while the offset keeps its fraction; width 100 gives
            // size 75 (from 75.38) and offset 12.31.
            params.putInt(fitSize.toInt(), "size")
            val offset = ((overSize - fitSize)/2).toDouble()
            params.putDouble(offset, "x")
            params.putDouble(offset, "y")
            return params
        }

        /**
         * A null url returns before anything is set, so the view keeps whatever image it already
         * shows, with no placeholder applied.
         */
        fun loadAvatar(url: String?, itemView: ImageView) {
            if (url == null) { return }
            // The themed default avatar comes from the ava_default attribute, and the TypedArray
            // is recycled right after reading index 0.
            val a = itemView.context.obtainStyledAttributes(intArrayOf(R.attr.ava_default))
            val defaultAvatar = a.getDrawable(0)
            a.recycle()

            val options = com.bumptech.glide.request.RequestOptions().transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
            options.placeholder(defaultAvatar)
            options.signature(com.bumptech.glide.signature.ObjectKey(url))
            if (itemView.layoutParams.width > 0) {
                // The override is square and uses the layout width for both sides, while the cache
                // key below uses the view's measured width and height.
                options.override(itemView.layoutParams.width, itemView.layoutParams.width)
                val cacheKey = String.format("%d_%d_%s", itemView.width, itemView.height, url)
                options.signature(com.bumptech.glide.signature.ObjectKey(cacheKey))
            }

            // Glide is bound to the application instance, so the request follows the application's
            // lifetime rather than a screen's.
            com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(url)
                .apply(options)
                .into(itemView)
        }

        /**
         * For a null account the method only reads the default drawable and leaves the view
         * unchanged.
         */
        fun loadAccountAvatar(account: UserProfile?, itemView: ImageView) {
            val a = itemView.context.obtainStyledAttributes(intArrayOf(R.attr.ava_default))
            val defaultAvatar = a.getDrawable(0)
            a.recycle()

            if (account != null) {
                val options = com.bumptech.glide.request.RequestOptions().transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                options.placeholder(defaultAvatar)
                options.signature(com.bumptech.glide.signature.ObjectKey(account.avatarVersion))

                val widthAvatar = ViewUtils.dpToPx(70)

                // Widths from 1 px up to just under 70dp load avatarThumb at the exact layout
                // size, keyed by id, size and version; zero, negative or larger widths load the
                // full avatar with a version-only signature. Example: if dpToPx(70) returns 140,
                // width 100 takes the thumbnail branch and width 140 does not.
                if (itemView.layoutParams.width in 1 until widthAvatar) {
                    options.override(itemView.layoutParams.width, itemView.layoutParams.height)
                    val cacheKey = String.format("%d_%d_%d_%d", account.id,
                        itemView.layoutParams.width, itemView.layoutParams.height, account.avatarVersion)
                    options.signature(com.bumptech.glide.signature.ObjectKey(cacheKey))
                    if (account.avatarThumb != null) {
                        com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(account.avatarThumb)
                            .apply(options)
                            .into(itemView)
                    } else {
                        // With no thumbnail the default is set directly, with no Glide request.
                        itemView.setImageDrawable(defaultAvatar)
                    }
                } else if (account.avatar != null) {
                    com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(account.avatar)
                        .apply(options)
                        .into(itemView)
                } else {
                    itemView.setImageDrawable(defaultAvatar)
                }
            }
        }

        /**
         * An explicit effectIdAvatar takes precedence; if it is unset or not found, the effect for
         * expLevel is used. Accounts with id 0 or less get no effect, so the animation view is
         * hidden. The status icon is never shown here.
         */
        fun setupAvatarFrame(context: Context, account: UserProfile, layoutView: View): LottieAnimationViewEx? {
            var effect: Effect? = null
            if (account.id > 0) {
                if (account.effectIdAvatar > 0) {
                    effect = AppConfig.currentProfile.client.findEffectById(account.effectIdAvatar)
                }
                if (effect == null) {
                    effect = AppConfig.currentProfile.client.findEffect(account.expLevel)
                }
            }
            return bindAvatarFrame(context, account, effect, false, layoutView)
        }

        fun bindAvatarFrame(
            context: Context,
            account: UserProfile?,
            effect: Effect?,
            showStatus: Boolean,
            layoutView: View
        ): LottieAnimationViewEx? {
            return applyAvatarFrame(context, account, effect, showStatus, true, layoutView)
        }

        /**
         * Re-install / update effects vào một avatar frame đã tồn tại.
         * @param layoutView có thể là root chứa [R.ViewIds.avatar_frame] hoặc [R.ViewIds.avatar_frame2], hoặc chính frame.
         */
        fun applyAvatarFrame(
            context: Context,
            account: UserProfile?,
            effect: Effect?,
            showStatus: Boolean,
            animate: Boolean,
            layoutView: View?
        ): LottieAnimationViewEx? {
            // The frame is layoutView itself when it has the avatar_frame id; otherwise it is the
            // first match for avatar_frame, then avatar_frame2, and failing both, layoutView
            // itself.
            if (layoutView == null) return null

            val frame = if (layoutView.id == R.id.avatar_frame) {
                layoutView
            } else {
                var found: View? = null
                try { found = layoutView.findViewById(R.id.avatar_frame) } catch (_: Throwable) {}
                if (found == null) {
                    try { found = layoutView.findViewById(R.id.avatar_frame2) } catch (_: Throwable) {}
                }
                found ?: layoutView
            }

            // The frame must contain effect_anim and avatar; the non-null assertions throw if
            // either is missing.
            val animationView = frame.findViewById<LottieAnimationViewEx>(R.id.effect_anim)!!
            val animationParams = animationView.layoutParams
            // The animation takes the frame's raw layout width and height, including values such
            // as MATCH_PARENT, so it covers the whole frame.
            animationParams.width = frame.layoutParams.width
            animationParams.height = frame.layoutParams.height
            animationView.layoutParams = animationParams

            val avatar = frame.findViewById<ImageView>(R.id.avatar)!!
            val size = buildSizeParams(frame).readInt("size")
            val avatarParams = avatar.layoutParams
            avatarParams.width = size
            avatarParams.height = size
            avatar.layoutParams = avatarParams

            var played = false
            if (effect != null) {
                // INVISIBLE rather than GONE is used when no effect plays, so the animation view
                // keeps its space in the layout.
                EffectManager.playEffect(context, effect, animationView, animate)
                animationView.visibility = View.VISIBLE
                played = true
            }
            if (!played) {
                animationView.visibility = View.INVISIBLE
            }

            // The avatar loads after the effect is set up; with a null account its image is left
            // as it was.
            loadAccountAvatar(account, avatar)

            if (showStatus) {
                showStatusIcon(account, frame)
            } else {
                // A frame without a chat_status view is silently skipped by the safe call.
                frame.findViewById<ImageView>(R.id.chat_status)?.visibility = View.GONE
            }
            return animationView
        }

        fun bindAvatarFrameForAccount(
            context: Context,
            account: UserProfile,
            showStatus: Boolean,
            layoutView: View
        ): LottieAnimationViewEx? {
            var effect: Effect? = null
            if (account.id > 0) {
                if (account.effectIdAvatar > 0) {
                    effect = AppConfig.currentProfile.client.findEffectById(account.effectIdAvatar)
                }
                if (effect == null) {
                    effect = AppConfig.currentProfile.client.findEffect(account.expLevel)
                }
            }
            return bindAvatarFrame(context, account, effect, showStatus, layoutView)
        }

        fun bindAvatarFrameSafe(
            context: Context,
            account: UserProfile?,
            showStatus: Boolean,
            layoutView: View
        ): LottieAnimationViewEx? {
            var effect: Effect? = null
            // Only the level-based effect is used here; effectIdAvatar is ignored, and a null
            // account simply gets no effect.
            if (account != null && account.id > 0) {
                effect = AppConfig.currentProfile.client.findEffect(account.expLevel)
            }
            return bindAvatarFrame(context, account, effect, showStatus, layoutView)
        }

        /**
         * Resizes the views and reloads the avatar but leaves the effect animation's playback and
         * visibility untouched. Only the avatar_frame id is searched, and the non-null assertion
         * throws if it is absent.
         */
        fun updateAvatarFrame(context: Context, account: UserProfile, showStatus: Boolean, layoutView: View) {
            val frame = if (layoutView.id == R.id.avatar_frame) {
                layoutView
            } else {
                try {
                    layoutView.findViewById<View>(R.id.avatar_frame)
                } catch (_: Throwable) {
                    null
                }
            }!!

            val animationView = frame.findViewById<LottieAnimationViewEx>(R.id.effect_anim)!!
            val animationParams = animationView.layoutParams
            animationParams.width = frame.layoutParams.width
            animationParams.height = frame.layoutParams.height
            animationView.layoutParams = animationParams

            val avatar = frame.findViewById<ImageView>(R.id.avatar)!!
            val size = buildSizeParams(frame).readInt("size")
            val avatarParams = avatar.layoutParams
            avatarParams.width = size
            avatarParams.height = size
            avatar.layoutParams = avatarParams

            loadAccountAvatar(account, avatar)

            if (showStatus) {
                showStatusIcon(account, frame)
            } else {
                frame.findViewById<ImageView>(R.id.chat_status)?.visibility = View.GONE
            }
        }

        fun setDefaultAvatar(itemView: ImageView) {
            itemView.setImageResource(R.drawable.me_avata_default)
        }

        fun bindAvatarFrameItem(context: Context, effect: Effect?, layoutView: View): LottieAnimationViewEx? {
            // Either frame id is accepted directly. Unlike applyAvatarFrame, there is no fallback
            // to layoutView, so the assertion throws if neither frame is found.
            val frame = if (layoutView.id == R.id.avatar_frame || layoutView.id == R.id.avatar_frame2) {
                layoutView // find views in itself
            } else {
                var found: View? = null
                try { found = layoutView.findViewById(R.id.avatar_frame) } catch (_: Throwable) {}
                if (found == null) {
                    try { found = layoutView.findViewById(R.id.avatar_frame2) } catch (_: Throwable) {}
                }
                found
            }!!

            // Here effect_anim is optional and is not resized to the frame; it is only played or
            // hidden.
            val animationView = frame.findViewById<LottieAnimationViewEx>(R.id.effect_anim)
            val avatar = frame.findViewById<ImageView>(R.id.avatar)!!
            val size = buildSizeParams(frame).readInt("size")
            val avatarParams = avatar.layoutParams
            avatarParams.width = size
            avatarParams.height = size
            avatar.layoutParams = avatarParams

            if (animationView != null) {
                var played = false
                if (effect != null) {
                    EffectManager.playEffect(context, effect, animationView, true)
                    animationView.visibility = View.VISIBLE
                    played = true
                }
                if (!played) {
                    animationView.visibility = View.INVISIBLE
                }
            }

            // No account is involved, so the avatar always shows the bundled default drawable.
            setDefaultAvatar(avatar)
            frame.findViewById<ImageView>(R.id.chat_status)?.visibility = View.GONE
            return animationView
        }

        /**
         * Advances account.selectedIndex through photos and wraps it to 0, mutating the account.
         * Example: with 3 photos and index 2, the index becomes 3, is reset to 0, and photo 0
         * loads. If selectedIndex starts at 0, the first call shows photo 1.
         */
        fun cycleAccountAvatar(account: UserProfile, itemView: ImageView) {
            val url = account.photos?.let {
                if (it.size > 1) {
                    account.selectedIndex ++
                    if (account.selectedIndex >= it.size) { account.selectedIndex = 0 }
                    it[account.selectedIndex]
                } else {
                    null
                }
            }
            // A missing list or one with a single photo returns here without changing the index or
            // the image.
            if (url == null) { return }
            val a = itemView.context.obtainStyledAttributes(intArrayOf(R.attr.ava_default))
            val defaultAvatar = a.getDrawable(0)
            a.recycle()

            val options = com.bumptech.glide.request.RequestOptions().transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
            options.placeholder(defaultAvatar)
            options.signature(com.bumptech.glide.signature.ObjectKey(account.avatarVersion))

            val widthAvatar = ViewUtils.dpToPx(70)

            if (itemView.layoutParams.width in 1 until widthAvatar) {
                options.override(itemView.layoutParams.width, itemView.layoutParams.height)
                val cacheKey = String.format("%d_%d_%d_%d", account.id,
                    itemView.layoutParams.width, itemView.layoutParams.height, account.avatarVersion)
                options.signature(com.bumptech.glide.signature.ObjectKey(cacheKey))
                // avatarThumb and avatar only decide between loading the selected photo URL and
                // showing the default; neither image is loaded itself.
                if (account.avatarThumb != null) {
                    com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(url)
                        .apply(options)
                        .into(itemView)
                } else {
                    itemView.setImageDrawable(defaultAvatar)
                }
            } else if (account.avatar != null) {
                com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(url)
                    .apply(options)
                    .into(itemView)
            } else {
                itemView.setImageDrawable(defaultAvatar)
            }
            // The fade-in runs on every call that gets this far, including when the default
            // drawable was set.
            val animFadeIn = AnimationUtils.loadAnimation(itemView.context, R.anim.anim_view_fade_in)
            itemView.startAnimation(animFadeIn)
        }

        /**
         * Positions the status icon from the frame's layout width. Example: width 115 and
         * dpToPx(14) = 28 give x = 115/5.73 - 14 ≈ 6.07 and y = 115/3.85 - 14 ≈ 15.87.
         */
        fun showStatusIcon(account: UserProfile?, layoutView: View) {
            if (account == null) { return }
            layoutView.findViewById<ImageView>(R.id.chat_status)?.apply {
                visibility = View.VISIBLE
                setImageResource(account.chatStatusRes)

                val w = layoutView.layoutParams.width
                val s = ViewUtils.dpToPx(14)
                // s is an Int, so s/2 is integer division; an odd 27 yields 13 before the float
                // subtraction.
                x = w/5.73f - s/2
                y = w/3.85f - s/2
            }
        }
    }
}
