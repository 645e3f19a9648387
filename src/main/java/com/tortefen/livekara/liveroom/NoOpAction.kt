/*
 * Function object that takes no arguments and does nothing, for any place that needs a () -> Unit.
 */
package com.tortefen.livekara.liveroom

internal object NoOpAction : () -> Unit {
    override fun invoke() {
        doNothing()
    }

    fun doNothing() {}
}
