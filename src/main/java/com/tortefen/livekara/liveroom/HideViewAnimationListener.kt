/*
 * Animation listener that hides a view when its animation finishes and then runs an optional
 * callback; start and repeat events are ignored.
 */
package com.tortefen.livekara.liveroom

import android.view.View
import android.view.animation.Animation

class HideViewAnimationListener(
    private val view: View,
    private val onEnd: (() -> Unit)?
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {
        // GONE also frees the view's layout space, and it is set before onEnd runs, so the
        // callback already sees the view hidden.
        view.visibility = View.GONE
        onEnd?.invoke()
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
