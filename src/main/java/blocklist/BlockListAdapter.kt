/*
 * Keeps a list of blocked profiles for a RecyclerView, with an optional null entry at the end that
 * renders as a load-more footer instead of a profile row. Callers fill the list with
 * replaceAccounts or appendAccounts, which do not notify the view, and then call setLoadingFooter,
 * which adds or drops the trailing null and triggers a full refresh. Each profile row wires its
 * unblock button to the callback given through setOnUnBlockListener, passing the row's adapter
 * position.
 */
package blocklist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed2.EmptyViewHolder
import app.model2.UserProfile
import app.util.UserNameSpans
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.customview.AvatarImage

class BlockListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val viewTypeFooter = 1
    private val viewTypeItem = 2
    // A null entry at the end stands for the load-more footer.
    private val accounts: MutableList<UserProfile?> = mutableListOf()
    /**
     * Must be set through setOnUnBlockListener before the first bind, because onBindViewHolder
     * reads this lateinit field for every profile row.
     */
    private lateinit var onUnBlock: (UserProfile, Int) -> Unit

    override fun getItemCount() = accounts.size

    override fun getItemViewType(position: Int): Int = if (accounts[position] == null) viewTypeFooter else viewTypeItem

    /**
     * Adds the footer only when the list is non-empty and does not already end in null, so
     * repeated calls never stack footers: [A, B] with hasMore true becomes [A, B, null], and
     * calling it again leaves three entries. With hasMore false a trailing null is removed;
     * otherwise the list is unchanged.
     */
    fun setLoadingFooter(hasMore: Boolean) {
        if (hasMore) {
            if (accounts.isNotEmpty() && accounts.lastOrNull() != null) {
                accounts.add(null)
            }
        } else if (accounts.isNotEmpty() && accounts.lastOrNull() == null) {
            accounts.removeAt(accounts.lastIndex)
        }
        notifyDataSetChanged()
    }

    /**
     * Drops a trailing footer first so new profiles follow the last real entry rather than the
     * null; the footer comes back only through a later setLoadingFooter call, which also does the
     * notification.
     */
    fun appendAccounts(listAcc: List<UserProfile>) {
        if (accounts.isNotEmpty() && accounts.lastOrNull() == null) {
            accounts.removeAt(accounts.lastIndex)
        }
        accounts.addAll(listAcc)
    }

    /**
     * Copies the given profiles into the adapter's own list, so later changes to the caller's list
     * are not seen until this is called again; any footer is discarded.
     */
    fun replaceAccounts(listAcc: List<UserProfile>) {
        accounts.clear()
        accounts.addAll(listAcc)
    }

    fun setOnUnBlockListener(onUnBlock: (UserProfile, Int) -> Unit) {
        this.onUnBlock = onUnBlock
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer rows use EmptyViewHolder and get no data bound.
        if (holder is BlockViewHolder) {
            holder.bind(accounts[position], onUnBlock)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        return if (viewType == viewTypeFooter) {
            view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.load_more_footer, parent, false)
            EmptyViewHolder(view)
        } else {
            view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_block_list, parent, false)
            BlockViewHolder(view)
        }
    }

    inner class BlockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val formatter = UserNameSpans()

        fun bind(account: UserProfile?, onUnBlock: (UserProfile, Int) -> Unit) {
            account?.let {
                val usernameLabel = UserNameSpans.getUserLabel(account)
                val username = "${it.username} $usernameLabel"
                ViewUtils.findTextView(itemView, R.id.tvFUserName).text = username
                ViewUtils.findTextView(itemView, R.id.tvFNumberFollow).text =
                        "${account.followers} ${itemView.context.resources.getString(R.string.followers)}"
                ViewUtils.findViewById(itemView, R.id.imgFAvatar).also { view ->
                    (view as AvatarImage).setMsAccount(account)
                    view.loadAvatar()
                    ViewUtils.findViewById(itemView, R.id.btn_unblock).also { btn ->
                        btn.setOnClickListener {
                            // adapterPosition is read at click time rather than bind time, so the
                            // index reflects the row's current place in the list.
                            onUnBlock(account, adapterPosition)
                        }
                    }
                }
            }
        }
    }
}
