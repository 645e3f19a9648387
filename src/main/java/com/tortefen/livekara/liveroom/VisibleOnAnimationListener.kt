/*
 * Animation listener that makes a view visible as soon as its animation starts and again when it
 * ends.
 */
package com.tortefen.livekara.liveroom

import android.view.View
import android.view.animation.Animation

class VisibleOnAnimationListener(private val view: View) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
        view.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animation?) {
        // Visibility is set again at the end, so the view is shown even if it was hidden while the
        // animation was running.
        view.visibility = View.VISIBLE
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
