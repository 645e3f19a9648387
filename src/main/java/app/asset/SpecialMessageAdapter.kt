/*
 * Feeds a two-column staggered grid with rows whose view type is the level of each LevelState.
 * Level 1 is a full-width loading row, level 3 is a full-width header, and every other level
 * inflates the message card, though only level 2 is bound. The owning screen replaces the whole
 * list through setItems and then toggles the trailing loading row with setLoadingFooter, and both
 * redraw everything with notifyDataSetChanged. Taps on a message card report the holder's current
 * adapter position to the constructor callback, so the caller's own row list must keep the same
 * order.
 */
package app.asset

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.tortefen.mykara.BaseApplication
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.MainActivity
import com.tortefen.mykara.customview.AvatarImage
import app.extensions.hide
import app.extensions.show
import app.feed2.EmptyViewHolder
import com.bumptech.glide.Glide
import app.model2.ChatMessage
import app.util.TimeFormatter
import app.util.UserNameSpans
import app.util.findImageView
import app.util.findTextView
import app.util.findView
import app.util2.AppHelper

class SpecialMessageAdapter(private val onItemClick: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object

    /**
     * Adapter-owned copy of the rows: setItems copies from the caller's list, so later changes to
     * that list show only after another setItems call.
     */
    private val items: MutableList<LevelState> = ArrayList()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The level doubles as the view type that onCreateViewHolder switches on.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return item.level
    }

    /**
     * Empties the rows without notifying the RecyclerView; callers follow it with setItems, which
     * does notify.
     */
    fun clearItems() {
        items.clear()
    }

    fun setItems(list: List<LevelState>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    // Adds or removes the trailing loading row (view type 1)
    fun setLoadingFooter(add: Boolean) {
        if (add) {
            // Keeps at most one footer: adding when the last row already has level 1 does nothing,
            // and an empty list never gets a footer, so a loading row cannot appear with nothing
            // above it.
            if (items.size > 0 && items.last().level != 1) {
                items.add(LevelState(1))
                notifyDataSetChanged()
            }
        } else if (items.size > 0 && items.last().level == 1) {
            items.removeAt(items.lastIndex)
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = holder.itemViewType
        // Loading and header rows carry no data, so only level 2 rows are bound and clickable.
        if (itemViewType == 2) {
            val messageHolder = holder as SpecialMessageViewHolder
            val levelState = items[position]
            // Level 2 rows are expected to carry a ticket; a null ticket throws here.
            val ticket = levelState.ticket!!
            messageHolder.bind(ticket)
            // Reads adapterPosition at tap time instead of capturing position, so the reported
            // index follows the row if rows shift before the next bind.
            holder.itemView.setOnClickListener { onItemClick(messageHolder.adapterPosition) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // loading row
            1 -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
                val holder = EmptyViewHolder(itemView)
                val sgLayoutParams = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                // Full span stretches the row across both grid columns instead of filling one.
                sgLayoutParams.isFullSpan = true
                holder
            }

            // header row
            3 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_special_mess_header, parent, false)
                val holder: RecyclerView.ViewHolder = EmptyViewHolder(view)
                val layoutParams = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                layoutParams.isFullSpan = true
                holder
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_special_mess, parent, false)
                SpecialMessageViewHolder(view)
            }
        }
    }

    inner class SpecialMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val userNameFormatter = UserNameSpans()

        fun bind(msSpecialMessage: ChatMessage) {
            val sdvuAvatar = itemView.findView(R.id.imgFAvatar) as AvatarImage
            val simContentBg = itemView.findImageView(R.id.send_gift_item_icon)
            val tvFUserName = itemView.findTextView(R.id.tvFUserName)

            val avatar = msSpecialMessage.effect.thumbnailSv
            // Uses the thumbnail when the server thumbnail is null or empty.
            val finalLink = if (AppHelper.isEmptyOrNull(avatar)) msSpecialMessage.effect.thumbnail else avatar
            Glide.with(BaseApplication.getInstance())
                    .load(finalLink)
                    .into(simContentBg)
            if (!msSpecialMessage.anonymous) {
                val sender = msSpecialMessage.sender
                // A missing sender shows "N/A" with no user label appended.
                val senderName = if (sender == null) "N/A" else sender.username
                tvFUserName.text = if (sender != null) {
                    senderName + " " + UserNameSpans.getUserLabel(sender)
                } else {
                    senderName
                }
                // Senders for which canUseFrees is true get the color behind the theme's actionbar
                // attribute, resolved from the main activity's theme; other senders, and a missing
                // one, get the default label color.
                if (sender?.canUseFrees() == true) {
                    val typedValue = TypedValue()
                    MainActivity.getInstance().theme.resolveAttribute(R.attr.actionbar, typedValue, true)
                    tvFUserName.setTextColor(ContextCompat.getColor(itemView.context, typedValue.resourceId))
                } else {
                    tvFUserName.setTextColor(ContextCompat.getColor(itemView.context, R.color.kTableViewLabelColor))
                }
                sdvuAvatar.setMsAccount(sender)
                sdvuAvatar.loadAvatar()
                sdvuAvatar.show()
                // Each branch sets the name text, its color and which avatar view is visible,
                // because a recycled holder keeps whatever the previous bind left.
                itemView.findView(R.id.img_avatar_anonymous).hide()
            } else {
                tvFUserName.text = itemView.context.getString(R.string.anonymous)
                tvFUserName.setTextColor(ContextCompat.getColor(itemView.context, R.color.kTableViewLabelColor))
                sdvuAvatar.hide()
                itemView.findView(R.id.img_avatar_anonymous).show()
            }
            // createdTime is scaled by 1000L, so the product is a Long: 1,700,000,000 becomes
            // 1,700,000,000,000 without Int overflow.
            itemView.findTextView(R.id.tv_time_sent).text = TimeFormatter.formatDate(msSpecialMessage.createdTime * 1000L, "HH:mm dd/MM/yyyy")
        }
    }
}
