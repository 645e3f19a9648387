/*
 * Function object that accepts a list of queue entries and ignores it, for any place that needs a
 * callback of that type.
 */
package com.tortefen.livekara.liveroom

import app.model2.QueueEntry

internal object NoOpListConsumer : (ArrayList<QueueEntry>) -> Unit {
    override fun invoke(items: ArrayList<QueueEntry>) {
        onItemsReceived(items)
    }

    fun onItemsReceived(queueEntries: ArrayList<QueueEntry>) {}
}
