package app.accountlist

import android.view.View
import app.model2.UserProfile
import app.util.ViewUtils
import com.tortefen.mykara.R
import o2.e_2
import r1.c_2

/**
 * The position is fixed when the binder is built. onItemRemove reports that index, so the binder
 * must be rebuilt if the row moves.
 */
class AccountRowBinder(private val itemView: View, private val position: Int) {
    fun bind(account: UserProfile, onItemRemove: (Int) -> Unit) {
        val options = e_2().q(R.drawable.avatar_default_profile)
            .g()
        c_2.u(itemView.context)
            .s(account.thumbAvatar)
            .b(options)
            .o(ViewUtils.findImageView(itemView, R.id.img_mod_avatar))
        ViewUtils.findTextView(itemView, R.id.tv_mod_name).text =
            account.username
        ViewUtils.findViewById2(itemView, R.id.btn_remove).setOnClickListener {
            onItemRemove.invoke(position)
        }
    }
}
