/*
 * Fills one account row with a round avatar thumbnail and the username, and wires its remove
 * button to report this row's position.
 */
package app.accountlist

import android.view.View
import app.model2.UserProfile
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class AccountRowBinder(private val itemView: View, private val position: Int) {
    fun bind(account: UserProfile, onItemRemove: (Int) -> Unit) {
        val options = RequestOptions().placeholder(R.drawable.avatar_default_profile)
            .circleCrop()
        Glide.with(itemView.context)
            .load(account.avatarThumb)
            .apply(options)
            .into(ViewUtils.findImageView(itemView, R.id.img_mod_avatar))
        ViewUtils.findTextView(itemView, R.id.tv_mod_name).text =
            account.username
        // The position is fixed at construction, so the callback receives that value even if the
        // row has since moved.
        ViewUtils.findView(itemView, R.id.btn_remove).setOnClickListener {
            onItemRemove.invoke(position)
        }
    }
}
