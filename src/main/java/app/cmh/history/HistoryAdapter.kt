/*
 * Renders a paged list of show requests in a RecyclerView, where each element's index picks its
 * row type and its value carries the request. Row type 1 inflates a loading row held by an
 * EmptyViewHolder, and any other type inflates a history row. Only type 2 rows are bound, so a
 * loading row shows only its layout. HistoryViewHolder turns the request's state code into which
 * detail rows, status text, status icon and repost button are visible. It then fills in the dates,
 * time slot and entry description. The repost button hands the bound request back through
 * onRepost, which the owner supplies when it builds the adapter.
 */
package app.cmh.history

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseListAdapter
import adapter.IndexedValue
import app.feed2.EmptyViewHolder
import app.model2.Record as Performance
import app.model2.Room
import app.model2.ShowRequest
import app.model2.UserProfile
import app.util.TimeFormatter
import app.util.findImageView
import app.util.findTextView
import app.util.findView
import com.tortefen.mykara.R
import com.tortefen.mykara.cmh.history.ItemCMHHistoryView
import extensions.hide
import extensions.show

/**
 * onRepost receives the request of the row whose repost button was tapped; the adapter does
 * nothing else with it.
 */
class HistoryAdapter(
    val onRepost: (ShowRequest) -> Unit
) : BaseListAdapter<IndexedValue<ShowRequest?>>() {

    /**
     * The element's index is returned unchanged as the view type, so in onCreateViewHolder 1 gives
     * a loading row and every other value a history row.
     */
    override fun viewTypeFor(position: Int): Int {
        return getItems()[position].index
    }

    /**
     * Binding is keyed on itemViewType, not on the holder class. A type other than 2 is left
     * unbound, and a type-2 holder that is not a HistoryViewHolder is skipped too.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType) {
            2 -> {
                if (holder is HistoryViewHolder) holder.bind(getItems()[position])
                else {}
            }
            else -> {}
        }
    }

    /**
     * Only viewType 1 gets the loading layout; every other value, including unexpected ones such
     * as 0 or 3, falls through to the history layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
            EmptyViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cmh_history, parent, false)
            HistoryViewHolder(view)
        }
    }

    // index用于phân loại kiểu item: 1 = loading, 2 = normal
    override fun createItem(): IndexedValue<ShowRequest?> {
        // With index 1 and a null value, the created element renders as the loading row.
        return IndexedValue(1, null)
    }

    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up again on each bind instead of being cached in the holder, and the
         * casts expect ItemCMHHistoryView at those ids in the history layout.
         */
        fun bind(comp: IndexedValue<ShowRequest?>) {
            val itemTiepCan = itemView.findView(R.id.itemView_TiepCan) as ItemCMHHistoryView
            val itemNoiDung = itemView.findView(R.id.itemView_NoiDung) as ItemCMHHistoryView
            val itemTheLoai = itemView.findView(R.id.itemView_TheLoai) as ItemCMHHistoryView
            val itemKhungGio = itemView.findView(R.id.itemView_KhungGio) as ItemCMHHistoryView
            val itemReject = itemView.findView(R.id.itemView_Reject) as ItemCMHHistoryView
            val tvCmhStatus = itemView.findTextView(R.id.tv_cmh_status)
            val btnRePost = itemView.findView(R.id.btn_re_post)
            val imgCmhStatus = itemView.findImageView(R.id.img_cmh_status)
            // A null request leaves every view as it was last bound, so a recycled holder keeps
            // the previous request's content.
            when(val request = comp.value) {
                null -> {

                }
                else -> {
                    // States 0 to 3 each set the visibility of every detail row and the button.
                    // Any other state keeps the visibility from the holder's previous bind, while
                    // the shared fields below are still rewritten.
                    when(request.state) {
                        0 -> {
                            itemTiepCan.show()
                            itemNoiDung.hide()
                            itemTheLoai.hide()
                            itemKhungGio.hide()
                            itemReject.show()
                            tvCmhStatus.hide()
                            tvCmhStatus.text = itemView.context.getString(R.string.cmh_processing_status)
                            tvCmhStatus.setTextColor(Color.parseColor("#ff0050d9"))
                            btnRePost.hide()
                            imgCmhStatus.setImageResource(R.drawable.ic_cmh_history_wait) // Processing
                        }
                        // State 1 shows the status text with whatever text and colour it already
                        // has, because only states 0, 2 and 3 set them.
                        1 -> {
                            itemTiepCan.hide()
                            itemNoiDung.hide()
                            itemTheLoai.hide()
                            itemKhungGio.hide()
                            itemReject.show()
                            tvCmhStatus.show()
                            btnRePost.hide()
                            imgCmhStatus.setImageResource(R.drawable.ic_cmh_history_done) // Done
                        }
                        2 -> {
                            itemTiepCan.show()
                            itemNoiDung.hide()
                            itemTheLoai.hide()
                            itemKhungGio.hide()
                            itemReject.hide()
                            itemReject.setDescriptionText(request.resultMessage)
                            tvCmhStatus.hide()
                            tvCmhStatus.text = itemView.context.getString(R.string.cmh_reject_status)
                            tvCmhStatus.setTextColor(Color.parseColor("#ffe50000"))
                            btnRePost.hide()
                            imgCmhStatus.setImageResource(R.drawable.ic_cmh_history_fail) // Fail
                        }
                        // State 3 differs from state 2 only in showing the repost button.
                        3 -> {
                            itemTiepCan.show()
                            itemNoiDung.hide()
                            itemTheLoai.hide()
                            itemKhungGio.hide()
                            itemReject.hide()
                            itemReject.setDescriptionText(request.resultMessage)
                            tvCmhStatus.hide()
                            tvCmhStatus.text = itemView.context.getString(R.string.cmh_reject_status)
                            tvCmhStatus.setTextColor(Color.parseColor("#ffe50000"))
                            btnRePost.show()
                            imgCmhStatus.setImageResource(R.drawable.ic_cmh_history_fail) // Fail
                        }
                    }

                    // createdTime is multiplied by 1000, so it is read as seconds; for example,
                    // 1700000000 becomes 1700000000000 milliseconds before formatting.
                    itemView.findTextView(R.id.tv_cmh_time).text = TimeFormatter.formatDate(request.createdTime * 1000L, "dd/MM/yyyy")
                    itemTiepCan.setDescriptionText(itemView.context.getString(R.string.tiep_can_des, request.viewers))
                    itemNoiDung.setDescriptionText(request.message)
                    // Slot times are also in seconds. The row reads as start "HH:mm", a dash, end
                    // "HH:mm", then the on_day string filled with the start's "dd/MM".
                    val startText = TimeFormatter.formatDate(request.timeSlot.timeStart * 1000L, "HH:mm")
                    val endText = TimeFormatter.formatDate(request.timeSlot.timeEnd * 1000L, "HH:mm")
                    itemKhungGio.setDescriptionText(startText
                            + "-" + endText + " " +  itemView.context.getString(R.string.on_day, TimeFormatter.formatDate(request.timeSlot.timeStart * 1000, "dd/MM")))
                    // The listener is replaced on every bind, so a recycled row reposts the
                    // request it now shows and not an earlier one.
                    btnRePost.setOnClickListener {
                        onRepost.invoke(request)
                    }

                    // entryType decides how entry is cast: 1 to UserProfile, 2 to Record (imported
                    // as Performance) and 3 to Room. An entry of another class throws
                    // ClassCastException. Type 0 reads no entry, and any other type gives an empty
                    // description.
                    val entryName = when(request.entryType) {
                        0 -> itemView.context.getString(R.string.cmh_type_community)
                        1 -> {
                            val user = request.entry as UserProfile
                            itemView.context.getString(R.string.cmh_type_friend_mess, user.username)
                        }
                        2 -> {
                            val record = request.entry as Performance
                            itemView.context.getString(R.string.cmh_type_record, record.name)
                        }
                        3 -> {
                            val room = request.entry as Room
                            itemView.context.getString(R.string.cmh_type_room, room.name)
                        }
                        else -> ""
                    }
                    itemTheLoai.setDescriptionText(entryName)
                }
            }
        }
    }
}
