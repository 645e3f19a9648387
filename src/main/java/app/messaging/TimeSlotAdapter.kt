/*
 * Shows selectable messaging time slots in a RecyclerView, headed by a section row that carries a
 * support-phone note. Each item's type decides both the inflated layout and the holder that binds
 * it. Tapping a slot row flips the component's isSelected flag, mirrors it on the checkbox image
 * and calls onItemChecked so the host can recount selection and cost. A slot already at capacity
 * first needs confirmation through a dialog.
 */
package app.messaging

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import adapter.BaseListAdapter
import androidx.recyclerview.widget.RecyclerView
import v9.AppConfig
import app.util.SpannableTextBuilder
import app.util.TimeFormatter
import app.util.ViewUtils
import com.tortefen.mykara.R

/**
 * onItemChecked runs after every selection change, whether from a direct tap or from confirming
 * the full-slot dialog.
 */
class TimeSlotAdapter(
    val onItemChecked: () -> Unit
) : BaseListAdapter<TimeSlotComponent>() {

    /**
     * Passed to AppConfig.callPhone when the phone number in the section row is tapped; it stays
     * null until the host assigns it.
     */
    var activity: Activity? = null
    
    override fun viewTypeFor(position: Int): Int {
        // The component's type doubles as the view type, so onCreateViewHolder receives the
        // component constants.
        return getItems()[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.getItemViewType()) {
            TimeSlotComponent.TYPE_SECTION_DAY -> {
                if (holder is SectionViewHolder) {
                    holder.bindSection(getItems()[position])
                }
            }
            TimeSlotComponent.TYPE_TIME_SLOT -> {
                if (holder is TimeSlotViewHolder) {
                    holder.bind(getItems()[position])
                }
            }
        }
    }
    
    // default item type used by the base adapter
    override fun createItem(): TimeSlotComponent {
        return TimeSlotComponent(1)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than TYPE_SECTION_DAY, including the 1 from createItem, gets the slot
        // layout and holder.
        if (viewType == TimeSlotComponent.TYPE_SECTION_DAY) {
            val view = android.view.LayoutInflater.from(parent.context)
                .inflate(R.layout.item_time_slot_section, parent, false)
            return SectionViewHolder(view)
        } else {
            val view = android.view.LayoutInflater.from(parent.context)
                .inflate(R.layout.item_time_slot, parent, false)
            return TimeSlotViewHolder(view)
        }
    }

    private fun openFullSlotWarning(context: Context?, component: TimeSlotComponent, cbTimeSlot: ImageView?) {
        // Without a context or checkbox view, the tap is dropped and no dialog appears.
        if (context == null || cbTimeSlot == null) return
        // Cancel leaves the selection unchanged; only Continue toggles the component, syncs the
        // checkbox and notifies the host, as a normal tap would.
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        builder.setMessage(context.getString(R.string.warning_full_slot))
            .setNegativeButton(R.string.cancel2, null)
            .setPositiveButton(R.string.action_continue) { _, _ ->
                component.isSelected = !component.isSelected
                cbTimeSlot.isSelected = component.isSelected
                onItemChecked()
            }
            .create()
            .show()
    }

    inner class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindSection(component: TimeSlotComponent) {
            val context = itemView.context
            val note = context.getString(R.string.cmh_process_anytime)
            val phone = AppConfig.getSupportPhoneNumber()
            // The note's format placeholder receives the phone number, and the builder then finds
            // that same text in the result to color it orange and make only that range tappable.
            val noteFull = String.format(note, phone)
            SpannableTextBuilder.of(noteFull)
                .colorSpanFor(0xFFFF8800.toInt(), phone)
                .clickable(phone) { 
                    AppConfig.callPhone(phone, activity)
                }
                .applyTo(ViewUtils.findTextView(itemView, R.id.tv_time_section_day))
        }
    }

    inner class TimeSlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(component: TimeSlotComponent) {
            val tvDiamond = ViewUtils.findTextView(itemView, R.id.tv_time_slot_diamond)
            val tvSalediamond = ViewUtils.findTextView(itemView, R.id.tv_time_slot_salediamond)
            val tvTimeSlot = ViewUtils.findTextView(itemView, R.id.tv_time_slot)
            val tvCurrentSlot = ViewUtils.findTextView(itemView, R.id.tv_current_slot)
            val tvDay = ViewUtils.findTextView(itemView, R.id.tv_day)
            val img_sale = ViewUtils.findImageView(itemView, R.id.imgSale)

            val context = itemView.context
            val parent = ViewUtils.findView(itemView, R.id.parent_view)
            val cbTimeSlot = ViewUtils.findImageView(itemView, R.id.cb_time_slot)
            // Times are treated as seconds and multiplied by 1000 for the formatter; for example,
            // timeStart 3600 becomes 3,600,000 ms before HH:mm formatting.
            component.timeSlot?.let { timeSlot ->
                val timeStr = context.getString(R.string.time_slot_from_to,
                    TimeFormatter.formatDate(timeSlot.timeStart * 1000L, "HH:mm"),
                    TimeFormatter.formatDate(timeSlot.timeEnd * 1000L, "HH:mm"))
                var content = timeStr
                // Both branches set the background because holders are recycled; without the white
                // reset, a plain slot could keep the tint of a golden-time row bound earlier.
                if (timeSlot.type == 1) {
                    content += " " + context.getString(R.string.golden_time)
                    parent.setBackgroundColor(Color.parseColor("#42f6e239"))
                }
                else {
                    parent.setBackgroundColor(Color.WHITE)
                }

                tvTimeSlot.text = content
                
                // For example, origin 10.0 with diamonds 8.0 shows the sale icon, a struck-through
                // "10.0" and "8.0". Otherwise the icon and original price are hidden. %.1f follows
                // the default locale's decimal separator.
                if (timeSlot.getOriginDiamonds() > timeSlot.diamonds) {
                    img_sale.visibility = View.VISIBLE
                    tvDiamond.visibility = View.VISIBLE
                    tvDiamond.paintFlags = tvDiamond.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    tvDiamond.text = String.format("%.1f", (timeSlot.getOriginDiamonds()))
                    tvSalediamond.text = String.format("%.1f", (timeSlot.diamonds))
                }
                else {
                    img_sale.visibility = View.GONE
                    tvDiamond.visibility = View.GONE
                    tvSalediamond.text = String.format("%.1f", (timeSlot.diamonds))
                }

                val dayStr = String.format(context.getString(R.string.time_slot_day), TimeFormatter.formatDate(timeSlot.timeStart * 1000L, "dd/MM"))
                tvDay.text = dayStr

                // Current and approved messages count together; for example, 3 + 2 with
                // maxMessages 5 shows "5/5", and the check below switches to the full-slot color.
                val currentSlotStr = context.getString(R.string.time_slot_current, (timeSlot.currentMessages + timeSlot.approvedMessages) .toString() + "/" + timeSlot.maxMessages)
                tvCurrentSlot.text = currentSlotStr

                if ((timeSlot.currentMessages + timeSlot.approvedMessages) >= timeSlot.maxMessages) {
                    tvCurrentSlot.setTextColor(Color.parseColor("#fff63333"))
                }
                else {
                    tvCurrentSlot.setTextColor(context.resources.getColor(R.color.kTableViewDetailLabelColor))
                }

                // The checkbox image's selected state is reset on every bind so that a recycled
                // row shows this component's flag.
                cbTimeSlot.isSelected = component.isSelected

                parent.setOnClickListener {
                    // The item is read again through adapterPosition rather than the captured
                    // component, so a rebound holder acts on the row it now shows. NO_POSITION
                    // means the row is being removed.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val comp = getItems()[adapterPosition]
                    val ts = comp.timeSlot ?: run {
                        return@setOnClickListener
                    }
                    // The warning applies only when selecting a full slot; deselecting a full,
                    // already selected slot toggles directly.
                    val isFull = (ts.approvedMessages + ts.currentMessages >= ts.maxMessages) && !comp.isSelected
                    if (isFull) {
                        openFullSlotWarning(context, comp, cbTimeSlot)
                        return@setOnClickListener
                    }
                    comp.isSelected = !comp.isSelected
                    cbTimeSlot.isSelected = comp.isSelected
                    onItemChecked()
                }
            }
        }
    }

}
