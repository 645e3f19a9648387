/*
 * Shows a RecyclerView list of accounts with an optional trailing loading row; a null account
 * marks that loading row and picks its view type. updateAccounts diffs each new list through
 * AccountDiffCallback, and the loading helpers append or drop the trailing row. A row click moves
 * selectedItem and the item states, then rebinds every row. getSelectedAccounts reads back the
 * accounts whose state is SELECTED.
 */
package app.accountlist

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.tortefen.mykara.R
import app.model2.UserProfile
import app.util.ViewUtils
import app.loading.LoadingHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions

class AccountAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<AccountItem>()

    /**
     * Read only when a row view is inflated, so it must be set before rows are created; later
     * changes do not reach existing rows.
     */
    var textColor = 0
    var selectedItem: AccountItem? = null
    var selectedIndex = 0
    /**
     * Must be assigned before any row is clicked, because the click listener calls it.
     */
    lateinit var onAccountCheck: (Int) -> Boolean

    override fun getItemViewType(position: Int): Int {
        return if (items[position].account == null) {
            TYPE_LOADING
        } else {
            TYPE_COLLABORATOR
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AccountHolder) {
            holder.bind(items[position])
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder, position: Int,
        payloads: MutableList<Any?>
    ) {
        // Both branches end in the same full bind, so the Bundle payload from AccountDiffCallback
        // does not change what is drawn.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            if (holder is AccountHolder) {
                holder.bind(items[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_COLLABORATOR) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_add_mod, parent, false)
            val txv = v.findViewById<TextView>(R.id.tv_mod_name)!!
            txv.setTextColor(textColor)
            val cb = v.findViewById<AppCompatCheckBox>(R.id.cb_add_mod)!!
            cb.setButtonTintList(ColorStateList.valueOf(textColor))
            return AccountHolder(v)
        }
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
        return LoadingHolder(v)
    }

    fun updateAccounts(newAccounts: List<AccountItem>) {
        val result = DiffUtil.calculateDiff(AccountDiffCallback(this.items, newAccounts))
        result.dispatchUpdatesTo(this)
        items.clear()
        items.addAll(newAccounts)
    }

    fun addLoadingItem() {
        // Adds a loading row only to a non-empty list that does not already end in one, so
        // repeated calls still leave a single loading row.
        if (items.size > 0 && items.last().account != null) {
            items.add(AccountItem(null))
            notifyItemInserted(items.lastIndex)
        }
    }

    fun removeLoadingItem() {
        if (items.size > 0 && items.last().account == null) {
            items.removeAt(items.lastIndex)
            // position of the loading row that was just removed
            notifyItemRemoved(items.lastIndex + 1)
        }
    }

    /**
     * Loading rows are skipped because their account is null; the result keeps the list order.
     */
    fun getSelectedAccounts(): List<UserProfile> {
        val selectedAccounts = ArrayList<UserProfile>()
        items.forEach {
            if (it.state == AccountItem.State.SELECTED) {
                it.account?.let { account ->
                    selectedAccounts.add(account)
                }
            }
        }
        return selectedAccounts
    }

    inner class AccountHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(component: AccountItem) {
            // Loading rows have no account, so binding them draws nothing.
            val account = component.account ?: return
            itemView.findViewById<TextView>(R.id.tv_mod_name)!!.text = account.username
            ViewUtils.findTextView(itemView, R.id.tv_follower_number).text =
                account.followers.toString()
            // Only SELECTED and DEFAULT touch the checkbox; any other state leaves the recycled
            // view's check as it was.
            if (component.state == AccountItem.State.SELECTED) {
                ViewUtils.findCheckBox(itemView, R.id.cb_add_mod).isChecked = true
            } else {
                if (component.state == AccountItem.State.DEFAULT) {
                    ViewUtils.findCheckBox(itemView, R.id.cb_add_mod).isChecked = false
                }
            }
            val options = RequestOptions().placeholder(R.drawable.avatar_default_profile)
                .transform(CircleCrop())

            Glide.with(itemView.context)
                .load(account.avatar)
                .apply(options)
                .into(ViewUtils.findImageView(itemView, R.id.img_mod_avatar))
            // The previous selection is reset to DEFAULT first. Clicking another row then selects
            // it and calls onAccountCheck with selectedIndex + 1 (1 when selectedIndex is 0).
            // Clicking the already selected row leaves it DEFAULT, clears selectedItem and passes
            // selectedIndex. notifyDataSetChanged rebinds every row so the checkboxes show the new
            // states.
            itemView.setOnClickListener { view ->
                selectedItem?.state = AccountItem.State.DEFAULT
                if (selectedItem != component) {
                    onAccountCheck.invoke(selectedIndex + 1)
                    component.state = AccountItem.State.SELECTED
                    selectedItem = component
                } else {
                    onAccountCheck.invoke(selectedIndex)
                    selectedItem = null
                }
                notifyDataSetChanged()
            }
        }
    }

    companion object {
        private const val TYPE_COLLABORATOR = 1
        private const val TYPE_LOADING = 2
    }
}
