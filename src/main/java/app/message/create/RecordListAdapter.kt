/*
 * Backs a RecyclerView of TransferItem entries the user picks from, mapping each entry to one of
 * three row kinds or a load-more footer. getItemViewType resolves each entry's Record and returns
 * 0 for footers or unresolved records, 2 for rows drawn with InviteHolder, and 1 or 3 for
 * FeedViewHolder rows. onCreateViewHolder and onBindViewHolder switch on the same numbers.
 * setItems replaces the whole list, and setLoadMoreVisible appends or removes a trailing type-0
 * sentinel. Clicks on either row kind send the resolved Record to the optional listener.
 */
package app.message.create

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.avatar2.TransferItem
import app.feed2.EmptyViewHolder
import app.feed2.FeedViewHolder
import app.feed2.InviteHolder
import app.model2.Record
import v9.AppConfig
import com.tortefen.mykara.R

class RecordListAdapter(private val listener: OnRecordClickListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<TransferItem>()

    interface OnRecordClickListener {
        fun onRecordClick(performance: Record)
    }

    override fun getItemViewType(position: Int): Int {
        // Type 0 entries are the load-more sentinels added by setLoadMoreVisible.
        if (items[position].type == 0) {
            return 0
        }

        val perf = items[position].resolveDetail()

        // Worked cases: a non-master record with a null featUser gives 1, and one featuring
        // another user gives 3. A master record gives 2, and so does one that features the current
        // user and has a masterRecord.
        return if (perf != null) {
            if (!perf.isMaster && (!perf.hasFeatUser()
                    || (perf.featUser.getId() != AppConfig.getCurrentProfile().user.getId()
                            || perf.masterRecord == null)
                )
            ) {
                if (perf.featUser != null) 3 else 1
            } else {
                2
            }
        } else {
            0
        }
    }

    fun setLoadMoreVisible(visible: Boolean) {
        if (visible) {
            // Returns early when the last entry is already a footer; an empty list still gets one,
            // so the footer can show before any data arrives.
            if ((items.size <= 0 || items[items.size - 1].type == 0) && items.size != 0) return
            items.add(TransferItem(0))
            notifyDataSetChanged()
        } else {
            if (items.size <= 0) return
            // Only a trailing footer is removed; footers at other positions are left in place.
            if (items[items.size - 1].type == 0) {
                items.removeAt(items.size - 1)
                notifyDataSetChanged()
            }
        }
    }

    fun setItems(list: List<TransferItem>) {
        // Also drops any existing footer; call setLoadMoreVisible afterwards to show it again.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.load_more_footer, parent, false)
                EmptyViewHolder(view)
            }
            1, 3 -> {
                val view = inflater.inflate(R.layout.item_following_sang_liked_played_v2, parent, false)
                FeedViewHolder(view)
            }
            2 -> {
                val view = inflater.inflate(R.layout.item_semi_recorded, parent, false)
                InviteHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.load_more_footer, parent, false)
                EmptyViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = items[position]
        val viewType = holder.itemViewType

        // Type 0 footers need no binding, so they have no branch here.
        when (viewType) {
            1, 3 -> {
                val vh = holder as FeedViewHolder
                vh.bindFeedUpdate(data, null)
                // Captures the position at bind time and resolves the record only when the row is
                // clicked.
                vh.itemView.setOnClickListener { onRecordItemClick(position, it) }

                val perf = data.resolveDetail()
                // The pin icon is set both ways, because recycled holders would otherwise keep the
                // previous row's state.
                if (perf != null && perf.isPinned && AppConfig.getCurrentProfile().user.getId() == AppConfig.getCurrentProfile().user.getId()) {
                    vh.pinIcon.visibility = View.VISIBLE
                } else {
                    vh.pinIcon.visibility = View.GONE
                }
            }
            2 -> {
                val vh = holder as InviteHolder
                vh.bind(data, null)
                vh.itemView.setOnClickListener { onSemiRecordItemClick(position, it) }
            }
        }
    }

    /**
     * Both click handlers resolve the record again at click time and pass it to the listener
     * unchanged; nothing happens when no listener was given.
     */
    private fun onRecordItemClick(position: Int, view: View) {
        if (listener != null) {
            val perf = items[position].resolveDetail()
            listener.onRecordClick(perf)
        }
    }

    private fun onSemiRecordItemClick(position: Int, view: View) {
        if (listener != null) {
            val perf = items[position].resolveDetail()
            listener.onRecordClick(perf)
        }
    }

    override fun getItemCount(): Int = items.size

    companion object {
    }
}
