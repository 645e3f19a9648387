/*
 * Lays out and plays each child of a grouped effect as its own animation view inside a
 * FrameLayout. play stores the effect and target view, then posts addEffectViews to run 100 ms
 * later. For each child, calculateBounds turns the child's data into pixel bounds within the
 * target view. A new LottieAnimationViewEx is added at those bounds and passed to
 * EffectManager.playEffect.
 */
package app.liveroom.ui

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.model2.Effect
import app.model2.EffectManager
import app.util.ViewUtils
import app.util2.AppHelper
import com.tortefen.mykara.utils.LottieAnimationViewEx

class ComboEffectPlayer {

    /**
     * Set by play; reading these before play throws UninitializedPropertyAccessException.
     */
    lateinit var effect: Effect
    lateinit var view: View
    var stage: Int = 1

    companion object

    private fun runDelayed(player: ComboEffectPlayer) {
        player.addEffectViews()
    }

    /**
     * view must be a FrameLayout, or the cast throws. One bounds array [x, y, width, height] is
     * shared by all children because calculateBounds overwrites every slot.
     */
    private fun addEffectViews() {

        val children = effect.children
        val frame = view as FrameLayout
        val bounds = FloatArray(4);

        for (child in children) {

            calculateBounds(child, bounds)

            val eView = LottieAnimationViewEx(view.context)
            frame.addView(eView)

            val lp = FrameLayout.LayoutParams(bounds[2].toInt(), bounds[3].toInt())
            eView.layoutParams = lp
            eView.x = bounds[0]
            eView.y = bounds[1]
            eView.scaleType = ImageView.ScaleType.CENTER_CROP

            EffectManager.playEffect(frame.context, child, eView, EffectManager.isAboveAndroid7())
        }
    }

    /**
     * Values in (0, 1] are fractions of the parent; zero, negatives and values above 1 are taken
     * as dp.
     */
    private fun isRatio(value: Float): Boolean {
        return value > 0 && value <= 1
    }

    /**
     * Example with alignX 1, x 0.2, width 0.5 and a 1000 px view: the anchor is 800, computeX
     * gives 0.5 * 800 = 400, and the shift makes childX 400, so the child spans 400 to 800.
     */
    private fun calculateBounds(child: Effect, bounds: FloatArray) {

        val data = child.data
        val x: Float = data.readFloat("x")
        val y: Float = data.readFloat("y")
        val width: Float = data.readFloat("width")
        val height: Float = data.readFloat("height")
        val alignX: Int = data.readInt("align_x")
        val alignY: Int = data.readInt("align_y")
        val parentW: Int = view!!.width
        val parentH: Int = view!!.height;

        var childX: Float = 0f
        var childY: Float = 0f
        var childW: Float = 0f
        var childH: Float = 0f
        // calculate x and y
        when (alignX) {
            0 -> childX = if (isRatio(x)) x * parentW else dpToPx(x)
            1 -> childX = if (isRatio(x)) parentW * (1 - x) else parentW - dpToPx(x)
            2 -> childX = (parentW / 2f)
        }

        when (alignY) {
            0 -> childY = if (isRatio(y)) y * parentH else dpToPx(y)
            1 -> childY = if (isRatio(y)) parentH * (1 - y) else parentH - dpToPx(y)
            2 -> childY = (parentH / 2f)
        }

        // aspect ratio comes from the combo effect itself, falling back to the target view
        var childWidth = effect.width.toFloat()
        var childHeight = effect.height.toFloat()

        if (childWidth == 0f) {
            childWidth = view!!.width.toFloat()
        }
        if (childHeight == 0f) {
            childHeight = view!!.height.toFloat()
        }

        var wk = childWidth / childHeight
        var hk = childHeight / childWidth

        // A width of exactly 100000f is derived from the height through the effect's aspect ratio,
        // and a height of 100000f from the width.
        childW = if (width == 100000f) (computeY(alignY, childY, height) * (wk)) else computeX(alignX, childX, width)
        childH = if (height == 100000f) (computeX(alignX, childX, width) * (hk)) else computeY(alignY, childY, height)

        // So far the positions are anchors. Alignment 1 moves the child back by its size so its
        // far edge sits on the anchor, and alignment 2 centres it using the final size.
        when (alignX) {
            0 -> childX = childX
            1 -> childX -= childW
            2 -> childX = (parentW - childW) / 2f
        }
        when (alignY) {
            0 -> childY = childY
            1 -> childY -= childH
            2 -> childY = (parentH - childH) / 2f
        }
        bounds[0] = childX
        bounds[1] = childY
        bounds[2] = childW
        bounds[3] = childH
    }

    /**
     * For a fractional width, alignment 0 takes that share of the space right of childX, 1 of the
     * space left of the anchor, and 2 of the whole view.
     */
    private fun computeX(alignX: Int, childX: Float, width: Float): Float {
        return when (alignX) {
            0 -> if (!isRatio(width)) dpToPx(width) else (view!!.width - childX) * width
            1 -> if (!isRatio(width)) dpToPx(width) else width * childX
            2 -> if (!isRatio(width)) dpToPx(width) else view!!.width * width
            else -> if (!isRatio(width)) dpToPx(width) else 0f
        }
    }

    private fun computeY(alignY: Int, childY: Float, height: Float): Float {
        return when (alignY) {
            0 -> if (!isRatio(height)) dpToPx(height) else (view!!.height - childY) * height
            1 -> if (!isRatio(height)) dpToPx(height) else height * childY
            2 -> if (!isRatio(height)) dpToPx(height) else view!!.height * height
            else -> if (!isRatio(height)) dpToPx(height) else 0f
        }
    }

    /**
     * The dp value is truncated to Int first, so 2.7 becomes 2.
     */
    private fun dpToPx(number: Float): Float {
        return ViewUtils.dpToPx(number.toInt()).toFloat()
    }

    fun play(effect: Effect, toView: View, stage: Int) {
        if (!effect.isGroup) {
            AppHelper.logError("----------not a combo effect------------")
            return
        }
        this.effect = effect
        this.view = toView
        this.stage = stage
        val player = this
        // Handler() uses the calling thread's Looper, so play must run on a thread that has one.
        Handler().postDelayed({ runDelayed(player) }, 100)
    }
}
