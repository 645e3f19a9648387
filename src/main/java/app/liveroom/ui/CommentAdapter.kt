/*
 * Feeds a list of live-room chat rows: a header row for the room's host at position 0, then one
 * row per entry of the room's message list, each either a gift row or a text comment row.
 * bindLiveRoom must run before the list asks for anything, since it sets both lateinit fields.
 * getView asks getItemViewType for the row kind, inflates that kind's layout when no recycled view
 * is given, fills in the avatar with Glide, and makes an avatar tap report a UserProfile to
 * onUserClickListener. Text rows also get a bold name span and a background chosen by
 * applyCommentBackground.
 */
package app.liveroom.ui

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.json.SafeJsonObject
import app.json.Translator
import app.liveroom.RoomController
import app.model2.ActivityStore
import app.model2.ShopItem2
import app.model2.UserProfile
import com.tortefen.mykara.R
import com.tortefen.mykara.utils.CustomTypefaceSpan
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

class CommentAdapter : BaseAdapter() {
    /**
     * The row kinds are 0, 1 and 2, each below typeCount, which BaseAdapter needs for view
     * recycling; titleType is never reassigned.
     */
    private val textType = 1
    private val giftType = 2
    private var titleType = 0
    private val typeCount = 3
    lateinit var liveroom: RoomController
    var onUserClickListener: ((UserProfile) -> Unit)? = null
    /**
     * Set from lr.messages in bindLiveRoom; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var comments: ArrayList<SafeJsonObject>
    override fun getCount(): Int {
        // One extra row for the host header at position 0, so an empty comment list still gives a
        // count of 1.
        return comments.size + 1
    }

    /**
     * Position p maps to comments[p - 1]; the header and any index past the list get a fresh empty
     * SafeJsonObject instead of an exception.
     */
    override fun getItem(position: Int): Any? {
        if (position == 0)
            return SafeJsonObject()
        val index = position - 1
        if (index < comments.size) {
            return comments[index]
        }
        return SafeJsonObject()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Uses the same shift as getItem, so position 3 reads comments[2]; an entry whose is_gift flag
     * reads true becomes a gift row, and any other entry becomes a text row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return titleType

        }
        var json = comments[position - 1]
        if (json.readFlag("is_gift"))
            return giftType
        return textType
    }

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup?): View {
        val viewType = getItemViewType(position)
        var convertView = _convertView
        val json = (getItem(position) as SafeJsonObject)
        if (viewType == titleType) {
            if (convertView == null) {
                val inf = LayoutInflater.from(parent!!.context)
                convertView =
                    inf.inflate(R.layout.comment_row_title, null)
            }
            // The avatar is loaded only when the layout has an avatar view and the host has an
            // avatar URL.
            val url = liveroom.room.getHostUser().getAvatar()
            val imgAvatar = convertView.findViewById(R.id.avatar) as ImageView?
            if (imgAvatar != null && url != null) {
                // Keying the Glide request on avatarVersion makes a changed version load fresh
                // instead of reusing the image cached for the same URL.
                val options =
                    RequestOptions().signature(ObjectKey(liveroom.room.getHostUser().avatarVersion.toString()))
                        .transform(CircleCrop()).placeholder(R.drawable.me_avata_default)
                Glide.with(parent!!.context).load(url).apply(options).into(imgAvatar)
            }
            val titleView: TextView = convertView.findViewById(R.id.title)
            titleView.setText(liveroom.room.name)

            val imgLiveAvt = convertView.findViewById<View>(R.id.avatar)
            // The host user is looked up when the avatar is tapped, not when the row is bound.
            imgLiveAvt.setOnClickListener { _ ->
                onUserClickListener?.invoke(liveroom.room.getHostUser())
            }
        } else if (viewType == giftType) {
            if (convertView == null) {
                val inflate = LayoutInflater.from(parent!!.context)
                convertView = inflate.inflate(R.layout.comment_row_gift, null)
            }
            // These casts throw if a gift entry lacks a ShopItem2 under data or a UserProfile under
            // user.
            val item = (json.readRaw("data") as ShopItem2)
            val sender = (json.readRaw("user") as UserProfile)
            // Shown as "x" followed by the count, so 3 gives x3.
            val quantity = json.readInt("quantity")
            val url = sender.getAvatar()
            val imgAvatar = convertView.findViewById(R.id.avatar) as ImageView
            if (url != null) {
                val options =
                    RequestOptions().transform(CircleCrop()).placeholder(R.drawable.me_avata_default)
                Glide.with(parent!!.context).load(url).apply(options).into(imgAvatar)
            }

            val txtDisplayName = convertView.findViewById(R.id.username) as TextView
            txtDisplayName.setText(sender.username)

            val imgGift = convertView.findViewById(R.id.imgGift) as ImageView
            item.loadImageSv(imgGift)

            val txtQuantity = convertView.findViewById(R.id.quantity) as TextView
            txtQuantity.setText("x$quantity")

            //try to show peer_user if received
            var peerLabel: String? = null
            // The peer name comes from the Username field of peer_user; when it is absent the view
            // is hidden, which also clears a VISIBLE state left on a recycled row.
            if (json.hasValue("peer_user")) {
                val peerSj: SafeJsonObject? = json.readObject("peer_user")
                peerLabel = peerSj?.readString("Username")
            }
            val peerView: TextView = convertView.findViewById(R.id.username2)
            if (peerLabel != null) {
                peerView.visibility = View.VISIBLE
                // The translated format string takes the peer name as its one %s argument.
                val formatText = Translator.getInstance()
                    .translateWithDirection("t\u1edbi %s", true)
                peerView.text = String.format(formatText, peerLabel)

            } else {
                peerView.visibility = View.GONE
            }

            val imgLiveAvt = convertView.findViewById<View>(R.id.avatar)
            imgLiveAvt.setOnClickListener { _ ->
                onUserClickListener?.invoke(sender)
            }
        } else {
            if (convertView == null) {
                val inflate = LayoutInflater.from(parent!!.context)
                convertView =
                    inflate.inflate(R.layout.comment_row_text, null)
            }
            val jsonData: SafeJsonObject = json.readObject("data")
            // A nested User summary fills the profile when present; otherwise the flat avatar,
            // username and sender_id fields of data are used.
            val userSummary = jsonData.readObject("User")

            var profile = UserProfile()
            if (userSummary != null) {
                profile.applySummary(userSummary)
            } else {
                profile.setAvatar(jsonData.readString("avatar"))
                profile.username = jsonData.readString("username")
                profile.setId(jsonData.readLong("sender_id"))
            }


            val url = profile.getAvatar()
            val imgAvatar = convertView.findViewById(R.id.avatar) as ImageView
            if (url != null) {
                val options =
                    RequestOptions().transform(CircleCrop()).placeholder(R.drawable.me_avata_default)
                Glide.with(parent!!.context).load(url).apply(options).into(imgAvatar)
            }

            val username = profile.username
            val textView = convertView.findViewById(R.id.text) as TextView
            val text = jsonData.readString("txt_data")
            // nameEnd covers the name plus the colon: username Ann and text hi give src "Ann: hi"
            // and nameEnd 4, so the bold face covers "Ann:" and the regular face covers " hi". A
            // null username throws here.
            val nameEnd = (username!!.length + 1)
            val messageEnd = text.length

            val asset =parent?.context?.assets
            // Both typefaces are created from assets again on every text-row bind.
            val bold = Typeface.createFromAsset(asset, "fonts/nunito_bold.ttf")
            val msg = Typeface.createFromAsset(asset, "fonts/nunito.ttf")

            val src = String.format("%s: %s", username, text)
            var ss = SpannableStringBuilder(src)
            // EXCLUSIVE_INCLUSIVE lets text appended at a span's end take on that span's typeface.
            ss.setSpan(CustomTypefaceSpan("", bold), 0, nameEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            ss.setSpan(CustomTypefaceSpan("", msg), nameEnd, src.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

            textView.setText(ss)

            applyCommentBackground(textView, profile)

            // The click handler reports the stored account for this id, or the profile built
            // above when none is stored.
            val sender = ActivityStore.findById(profile.getId())
            val imgLiveAvt = convertView.findViewById<View>(R.id.avatar)
            imgLiveAvt.setOnClickListener { _ ->
                onUserClickListener?.invoke(sender ?: profile)
            }
        }
        // Every branch inflates when no view was recycled, so convertView is set by this point.
        return convertView!!
    }


    /**
     * Sets both the background and the text color on every path, so a recycled row never keeps the
     * previous sender's style. Below level 5, active subscribers get vip4 and everyone else gets
     * non_hv, with dark text. Levels 5 and 6 get their own drawables, and 7 and above get vip7;
     * all levels from 5 up use white text.
     */
    fun applyCommentBackground(tvComment: TextView, user: UserProfile){
        val diamondsDonatedLevel = user.getDiamondsDonatedLevel()
        if (diamondsDonatedLevel < 5) {
            if (user.isSubscriptionActive)
                tvComment.setBackgroundResource(R.drawable.bg_comment_vip4)
            else if (user.isSelf) {
                tvComment.setBackgroundResource(R.drawable.bg_comment_vip_non_hv)
            } else{
                tvComment.setBackgroundResource(R.drawable.bg_comment_vip_non_hv)
            }
            tvComment.setTextColor(0xff000330.toInt())
        } else if (diamondsDonatedLevel == 5) {
            tvComment.setBackgroundResource(R.drawable.bg_comment_vip5)
            tvComment.setTextColor(0xffffffff.toInt())
        } else if (diamondsDonatedLevel == 6) {
            tvComment.setBackgroundResource(R.drawable.bg_comment_vip6)
            tvComment.setTextColor(0xffffffff.toInt())
        } else {
            tvComment.setBackgroundResource(R.drawable.bg_comment_vip7)
            tvComment.setTextColor(0xffffffff.toInt())
        }

    }

    /**
     * Must stay equal to the number of distinct row kinds that getItemViewType returns.
     */
    override fun getViewTypeCount(): Int {
        return typeCount
    }

    /**
     * Must be called before the list first asks for its count or views, because it sets both
     * lateinit fields.
     */
    public fun bindLiveRoom(lr: RoomController) {
        this.comments = lr.messages
        this.liveroom = lr
    }

}
