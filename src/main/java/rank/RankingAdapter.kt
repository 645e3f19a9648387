/*
 * Feeds a RecyclerView with a ranked list of user rows, followed by an optional load-more footer
 * row. addItems and setLoadMoreFooter keep the rule that the footer, when present, is the single
 * last element. getItemViewType passes each item's cellType to onCreateViewHolder, which picks a
 * footer holder for type 2 and a user row for anything else. RankViewHolder derives the shown rank
 * from the adapter position and chooses which score to display from the constructor's mode.
 * Neither list method notifies the adapter, so callers must signal changes themselves.
 */
package rank

import android.annotation.SuppressLint
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.tortefen.mykara.R
import com.tortefen.mykara.customview.AvatarImage
import app.feed2.EmptyViewHolder
import app.model2.UserProfile
import app.system.AppUtils
import app.util.UserNameSpans
import util.findChild
import util.findImageView
import util.findTextView

/**
 * mode is fixed per adapter, so every row of one list shows the same kind of score.
 */
class RankingAdapter(val mode: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = ArrayList<RankingItem>()

    companion object {
        // cellType marking the footer row; items with any other cellType are rendered as user
        // rows.
        const val ITEM_LOAD_MORE_FOOTER = 2
    }

    override fun getItemCount(): Int = items.size


    override fun getItemViewType(position: Int): Int {
        return items[position].cellType
    }

    /**
     * Drops a trailing footer first so new rows land after the existing rows rather than after the
     * footer; the caller re-adds the footer with setLoadMoreFooter if more pages remain.
     */
    fun addItems(listData: List<RankingItem>) {
        if (items.size > 0 && items.last().cellType == ITEM_LOAD_MORE_FOOTER)
            items.removeAt(items.lastIndex)
        items.addAll(listData)
    }

    /**
     * Showing adds a footer only when the last item is not already one, and hiding removes only a
     * trailing footer, so repeated calls are harmless. The footer carries an empty UserProfile
     * because it is never bound.
     */
    fun setLoadMoreFooter(showLoadMoreFooter: Boolean) {
        if (showLoadMoreFooter) {
            if (items.size == 0 || items.last().cellType != ITEM_LOAD_MORE_FOOTER)
                items.add(RankingItem(UserProfile(), ITEM_LOAD_MORE_FOOTER))
        } else {
            if (items.size > 0 && items.last().cellType == ITEM_LOAD_MORE_FOOTER)
                items.removeAt(items.lastIndex)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer holders match no branch, so their blank profile is never read.
        when (holder) {
            is RankViewHolder -> {
                holder.bind(items[position].account, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_LOAD_MORE_FOOTER -> {
                EmptyViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.load_more_footer,
                        parent,
                        false
                    )
                )
            }
            else -> {
                RankViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_user_bxh,
                        parent,
                        false
                    )
                )
            }
        }
    }

    inner class RankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val formatter = UserNameSpans()

        @SuppressLint("SetTextI18n")
        fun bind(vtAccount: UserProfile, position: Int) {
            val txtRank = itemView.findChild(R.id.view_rank_number_bxh)
            val imgRank = itemView.findImageView(R.id.img_bxh_top)
            val txtRankNumber = itemView.findTextView(R.id.tv_rank_number_bxh)
            val imgFAvatar = itemView.findChild(R.id.imgFAvatar) as AvatarImage
            val txtUserName = itemView.findTextView(R.id.tvFUserName)
            val txtNumberFollow = itemView.findTextView(R.id.tvFNumberFollow)
            val viewExPoint = itemView.findChild(R.id.view_user_ex_point)
            val txtEx = itemView.findTextView(R.id.tv_ex_point)
            val imgGift = itemView.findImageView(R.id.img_gift)
            val context = itemView.context
            // Rank comes from position, so rows must arrive in rank order. Positions 0 to 2 get
            // the medal images, and from position 3 onward the number shown is position plus one,
            // so position 3 shows "4". Each branch sets the visibility of both views, which
            // matters because holders are recycled.
            when (position) {
                0 -> {
                    txtRank.visibility = View.GONE
                    imgRank.visibility = View.VISIBLE
                    imgRank.setImageResource(R.drawable.bxh_top_1)
                }
                1 -> {
                    txtRank.visibility = View.GONE
                    imgRank.visibility = View.VISIBLE
                    imgRank.setImageResource(R.drawable.bxh_top_2)
                }
                2 -> {
                    txtRank.visibility = View.GONE
                    imgRank.visibility = View.VISIBLE
                    imgRank.setImageResource(R.drawable.bxh_top_3)
                }
                else -> {
                    txtRank.visibility = View.VISIBLE
                    imgRank.visibility = View.GONE
                    txtRankNumber.text = (position + 1).toString()
                }
            }
            imgFAvatar.setMsAccount(vtAccount)
            imgFAvatar.loadAvatar()

            txtUserName.text =
                "${vtAccount.username} ${UserNameSpans.getUserLabel(vtAccount)}"
            // The highlight colour is read from the theme's actionbar attribute, and its resource
            // id is used as a colour resource; other users get the fixed label colour.
            if (vtAccount.canUseFrees()) {
                val typedValue = TypedValue()
                context.theme.resolveAttribute(R.attr.actionbar, typedValue, true)
                val primaryColor = typedValue.resourceId
                txtUserName.setTextColor(ContextCompat.getColor(context, primaryColor))
            } else
                txtUserName.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.kTableViewLabelColor
                    )
                )
            txtNumberFollow?.text =
                "${vtAccount.followers} ${context.resources.getString(R.string.followers)}"
            // Modes 1 and 2 show the point badge (mode 1 with the diamond icon); mode 3 shows the value as followers
            if (mode == 1) {
                viewExPoint.visibility = View.VISIBLE
                // Only mode 1 sets the icon; since mode is fixed per adapter, mode 2 rows keep the
                // layout's image.
                imgGift.setImageResource(R.drawable.bxh_diamond)
            } else if (mode == 2) {
                viewExPoint.visibility = View.VISIBLE
            } else
                viewExPoint.visibility = View.GONE
            if (mode == 1 || mode == 2)
                // trendingValue is widened to Long for AppUtils.formatSize, and the result goes
                // into the badge.
                txtEx.text = AppUtils.formatSize(vtAccount.trendingValue.toLong())
            // Mode 3 overwrites the follower text set above with the trending value and the same
            // followers suffix, so 250 becomes 250 followed by that string.
            if (mode == 3)
                txtNumberFollow.text =
                    "${vtAccount.trendingValue} ${context.resources.getString(R.string.followers)}"

        }
    }


}
