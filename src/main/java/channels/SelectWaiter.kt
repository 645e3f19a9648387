package channels

import dg.b3_2

/**
 * Holder that wraps a waiter instance.
 */
private class SelectWaiter(@JvmField val clause: b3_2) {
    /**
     * The output embeds the clause's own toString inside fixed wrapper text.
     */
    override fun toString(): String = "WaiterEB($clause)"
}
