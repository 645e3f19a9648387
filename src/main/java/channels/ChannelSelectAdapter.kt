package channels

import dg.b3_2
import dg.n_2
import channels.f_2
import app.coroutines.e0_2

/**
 * Forwards [a] calls to the wrapped [channel].
 */
private class ChannelSelectAdapter<E> : b3_2 {
    /**
     * Must be assigned before a is called, or lateinit throws.
     */
    lateinit var channel: n_2<f_2<E>>

    override fun a(select: e0_2<*>, index: Int) {
        channel.a(select, index)
    }
}
