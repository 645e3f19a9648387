/*
 * Binds one special-message card to a SpecialMessageComponent. It shows a different set of views
 * for Type 1, 2 and 3, and copies text typed into the card back into the shared ChatMessage. The
 * init block wires the listeners once, and bind can be called again later; the listeners write to
 * the lateinit message, so bind must run before any of them fires. A global-layout listener, added
 * after a one-second delay, measures the on-screen keyboard and slides the card above it.
 * replyOpen decides which panel returns when the keyboard closes. Effects play either as a cached
 * or downloaded looping video placed in effect_frame, or through EffectManager as a fallback. A
 * detach flag and an identity check on the bound message make late download results do nothing.
 */
package app.special

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.tortefen.mykara.BaseApplication
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.MainActivity
import com.tortefen.mykara.sendspecialmess.CreateSpecialMessageActivity
import app.storage.MediaCache
import app.util.NetworkUtils
import app.util.ToastHelper
import app.util.ViewUtils
import app.util2.AppHelper
import app.util2.HttpResponse
import app.util2.HttpTransfer
import app.avatar2.AvatarBinder
import app.model2.ChatMessage
import app.model2.Effect
import app.model2.EffectManager
import app.model2.ServerApi2
import v9.AppConfig

/**
 * onKeyBoardAction gets true when the keyboard is judged visible and false otherwise. It is called
 * on every global layout pass once the delayed listener is added, so it can receive the same value
 * many times in a row.
 */
class SpecialMessageHolder(val itemView: View, val activity: Activity, onKeyBoardAction:(Boolean)->Unit) {

    /**
     * effectLayout and videoView are assigned together when a video is inflated and cleared
     * together by clearEffect. clearEffect only tests effectLayout and then dereferences
     * videoView, so the two must stay a pair.
     */
    private var effectLayout: View? = null
    private var videoView: VideoView? = null

    /**
     * Both lateinit fields are assigned only in bind. A text watcher or click handler that runs
     * before the first bind throws UninitializedPropertyAccessException.
     */
    lateinit var msSpecialMessage: ChatMessage
    lateinit var mSpecialMessageComponent: SpecialMessageComponent
    /**
     * Holds the card's screen Y, captured the first time the keyboard appears. Zero means not
     * captured yet, and in that case adjustForKeyboard never animates the card back.
     */
    private var originalY:Float = 0f
    /**
     * Set true when the reply panel is opened or a reply is sent. The keyboard-shown branch resets
     * it to false, and the keyboard-hidden branch restores the message panel only while it is
     * false.
     */
    private var replyOpen: Boolean = false

    /**
     * Never reset once set. The video download callback and the video error listener check it so
     * they stop touching this holder's views.
     */
    private var isDetached: Boolean = false
    fun detach() {
        isDetached = true
    }

    init {
        // Handler() binds to the calling thread's Looper, so construction must happen on a looper
        // thread. The layout listener added here is never removed.
        Handler().postDelayed({ observeKeyboard(onKeyBoardAction) }, 1000)

        val tvReplySpecialMess = ViewUtils.findTextView(itemView, R.id.tv_reply_special_mess)
        val viewMessage = ViewUtils.findView(itemView, R.id.view_message)
        val viewReply = ViewUtils.findView(itemView, R.id.view_reply)
        val edtReply = ViewUtils.findEditText(itemView, R.id.edt_reply)
        val edtSpecialMessage = ViewUtils.findEditText(itemView, R.id.edt_special_message)
        val dimView = ViewUtils.findView(itemView, R.id.dim_view)
        val viewUserSender = ViewUtils.findView(itemView, R.id.view_user_sender)

        tvReplySpecialMess.setOnClickListener { v -> onReplyClicked(tvReplySpecialMess, viewMessage, viewReply, edtReply) }

        // setRawInputType gives the keyboard a plain text class so it offers the Done action, and
        // leaves the EditText's own input type as it is.
        edtSpecialMessage.imeOptions = EditorInfo.IME_ACTION_DONE
        edtSpecialMessage.setRawInputType(InputType.TYPE_CLASS_TEXT)
        edtSpecialMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Every edit copies the whole text into message, with a null Editable stored as an
            // empty string. Nothing is sent from here; the model just holds the latest text.
            override fun afterTextChanged(editable: Editable?) {
                val s = editable?.toString()?:""
                msSpecialMessage.message = s
            }
        })
        // The dim overlay starts hidden. Only adjustForKeyboard shows it again, while the keyboard
        // is up.
        dimView.visibility = View.GONE

        edtReply.imeOptions = EditorInfo.IME_ACTION_DONE
        edtReply.setRawInputType(InputType.TYPE_CLASS_TEXT)
        edtReply.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The typed reply goes into replyDisplay, which onEditorAction checks before sending.
            // The success path later shows replyMessage, not this field.
            override fun afterTextChanged(editable: Editable?) {
                val s = editable?.toString() ?: ""
                msSpecialMessage.replyDisplay = s
            }
        })
        // Only the Done action triggers a send; see onEditorAction.
        edtReply.setOnEditorActionListener(TextView.OnEditorActionListener { view, i, event -> onEditorAction(view, i, event) })

        // The sender and anonymous views open the same dialog, and only for Type 1 components.
        viewUserSender.setOnClickListener { v -> onSenderClicked(v) }
        ViewUtils.findView(itemView, R.id.view_user_anonymous).setOnClickListener({ v -> onAnonymousClicked(v) })
    }

    private fun observeKeyboard(onKeyBoardAction:(Boolean)->Unit) {
        itemView.viewTreeObserver.addOnGlobalLayoutListener { adjustForKeyboard(onKeyBoardAction) }
    }

    /**
     * getWindowVisibleDisplayFrame fills r with the window area the keyboard leaves visible, so
     * rootView height minus r.bottom is roughly the keyboard height. Example: root 2000 px and
     * r.bottom 1200 gives heightDiff 800, above the 300 px threshold, so the card moves up.
     */
    private fun adjustForKeyboard(onKeyBoardAction:(Boolean)->Unit) {
        val v = ViewUtils.findView(itemView, R.id.card_view)
        // The cast throws if card_view is not a CardView.
        val cardView = v as CardView

        val r = Rect()
        //r will be populated with the coordinates of your view that area still visible.
        itemView.getWindowVisibleDisplayFrame(r)
        val screenHeight = itemView.rootView.height
        val heightDiff = screenHeight - r.bottom
        Log.d("SpecialMessageFragment", "keypadHeight = $heightDiff")
        // The threshold scales with the root height: 15% of a 2000 px root is 300 px. Smaller
        // gaps, such as system bars, take the keyboard-hidden branch.
        if (heightDiff > screenHeight * 0.15) { // if more than 15% of the screen, its probably a keyboard...
            onKeyBoardAction(true)
            // place card view above the keyboard
            val displayFrameLocation = IntArray(2)
            cardView.getLocationOnScreen(displayFrameLocation)
            // Only the first capture is kept, so later keyboard openings do not overwrite the
            // resting position with a raised one.
            if (originalY == 0f)
                originalY = displayFrameLocation[1].toFloat()
            // Puts the card's bottom 20 dp above the keyboard's top edge. With r.bottom 1200 and a
            // 400 px card, newY is 800 minus dpToPx(20).
            val newY = (r.bottom.toFloat() - cardView.height.toFloat() - ViewUtils.dpToPx(20) )
            cardView.animate()
                .y(newY)
                .setDuration(100)
                .start()
            ViewUtils.findView(itemView, R.id.dim_view).visibility = View.VISIBLE

            // Clears the flag that onReplyClicked just set. When this keyboard later closes, the
            // message panel comes back unless a successful send set replyOpen true again.
            replyOpen = false

        } else {
            onKeyBoardAction(false)
            // This branch runs on every layout pass without a keyboard, so after the first capture
            // the card is re-animated to originalY each time and the panels are reset unless
            // replyOpen is set.
            if(originalY > 0) {
                cardView.animate()
                    .y(originalY)
                    .setDuration(100)
                    .start()
                ViewUtils.findView(itemView, R.id.dim_view).visibility = View.GONE
                if (!replyOpen) {
                    ViewUtils.findView(itemView, R.id.view_message).visibility = View.VISIBLE
                    ViewUtils.findView(itemView, R.id.view_reply).visibility = View.GONE
                }
            }

        }
    }

    /**
     * On a cache hit the callback runs at once on the calling thread. Otherwise an HttpTransfer
     * download is started and FileDownloadCallback later passes either the cached path or null.
     */
    private fun loadVideoFile(sourceUrl: String, callback: (String?) -> Unit) {
        val path = MediaCache.findCachedPath(sourceUrl)
        if (path != null) {
            callback(path)
            return
        }

        HttpTransfer(activity, sourceUrl, FileDownloadCallback(sourceUrl, callback)).start()

    }

    /**
     * A nested class rather than inner, so it holds only the URL and the callback, not the holder.
     * Progress events are ignored.
     */
    private class FileDownloadCallback(private val sourceUrl: String, private val callback: (String?) -> Unit) : HttpTransfer.TransferListener {
        override fun onProgress(transfer: HttpTransfer?, state: Int, value: Int) {

        }

        override fun onSuccess(transfer: HttpTransfer?, resp: HttpResponse?) {
            // Bodies of 100 KB or less count as failure. For example, a 50 KB response yields
            // null, and bind then falls back to EffectManager. Larger bodies are cached under the
            // URL, and the callback gets whatever path the cache lookup returns afterward.
            if (resp != null && resp.size() > 100 * 1024) { //100KB min size
                MediaCache.saveBytes(resp.data(), 0, resp.size(), sourceUrl)
                val path = MediaCache.findCachedPath(sourceUrl)
                callback(path)
            } else {
                callback(null)
            }
        }

        /**
         * Transfer errors take the same null path as undersized bodies.
         */
        override fun onError(transfer: HttpTransfer?, error: String?) {
            callback(null)
        }
    }

    /**
     * Removes every child of effect_frame, including views added by EffectManager, not just the
     * video layout. The video is stopped only if one was inflated.
     */
    private fun clearEffect() {
        val effectFrame = itemView.findViewById<ViewGroup>(R.id.effect_frame)
        effectFrame.removeAllViews()

        if (effectLayout != null) {
            videoView!!.stopPlayback()
            effectLayout = null
            videoView = null
        }
    }

    /**
     * Shows a toast and does nothing else when offline. A send starts only when the host is a
     * CreateSpecialMessageActivity. The request runs 200 ms after the progress dialog is shown, on
     * the Handler of the calling thread.
     */
    private fun sendReply() {
        val tvReplySpecialMess = ViewUtils.findTextView(itemView, R.id.tv_reply_special_mess)
        val viewMessage = ViewUtils.findView(itemView, R.id.view_message)
        val viewReply = ViewUtils.findView(itemView, R.id.view_reply)
        val edtReply = ViewUtils.findEditText(itemView, R.id.edt_reply)
        val tvReplyMessage = ViewUtils.findTextView(itemView, R.id.tv_reply_message)

        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
            ToastHelper.showErrorToast(activity, activity.getString(R.string.message_network_error))
        }else if (activity is CreateSpecialMessageActivity) {
            activity.showProgressDialog()
            Handler().postDelayed({
                sendReplyMessage(edtReply, tvReplyMessage, viewMessage, viewReply, tvReplySpecialMess)
            }, 200)
        }
    }

    /**
     * Sends the whole msSpecialMessage, which already carries the typed reply in replyDisplay and
     * the anonymous flag.
     */
    private fun sendReplyMessage(edtReply: EditText, tvReplyMessage: TextView, viewMessage: View, viewReply: View, tvReplySpecialMess: TextView) {
        ServerApi2.sendSpecialMessage(activity, msSpecialMessage, FileSendCallback(this, edtReply, tvReplyMessage, viewMessage, viewReply, tvReplySpecialMess))
    }

    /**
     * Holds the holder and the card's views so the result can update them. The casts of
     * holder.activity match the instance check in sendReply, the only path that reaches here.
     */
    private class FileSendCallback(
        private val holder: SpecialMessageHolder,
        private val edtReply: EditText,
        private val tvReplyMessage: TextView,
        private val viewMessage: View,
        private val viewReply: View,
        private val tvReplySpecialMess: TextView
    ) : ServerApi2.StatusCallback {

        override fun onResult(statusCode: Int, errorMessage: String?) {
            // Success is decided only by a null errorMessage; statusCode is not read.
            if (errorMessage == null) {
                // Setting replyOpen keeps the reply panel visible when the keyboard closes after
                // the send.
                holder.replyOpen = true
                (holder.activity as CreateSpecialMessageActivity).hideProgressDialog()
                ToastHelper.showSuccessToast(holder.activity, holder.activity.getString(R.string.message_succeed))

                NetworkUtils.hide(edtReply)
                NetworkUtils.show(tvReplyMessage)
                tvReplyMessage.text = holder.msSpecialMessage.replyMessage
                viewMessage.visibility = View.GONE
                viewReply.visibility = View.VISIBLE
                // onReplyClicked compares the link text against this string, so the next tap
                // switches back to the message panel.
                tvReplySpecialMess.text = holder.activity.getString(R.string.post_card_view_message)
            } else {
                (holder.activity as CreateSpecialMessageActivity).hideProgressDialog()
                ToastHelper.showErrorToast(holder.activity, errorMessage)
                // After an error the message panel is shown again, and the reply text stays in the
                // field and in replyDisplay.
                viewMessage.visibility = View.VISIBLE
                viewReply.visibility = View.GONE
            }
        }
    }

    /**
     * The dialog text depends on the current anonymous flag, so it describes the change the OK
     * button will make.
     */
    private fun showAnonymousDialog() {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_special_mess_anonymous, null)
        val tvDialogAnonymousMess = dialogView.findViewById<TextView>(R.id.tv_dialog_anonymous_mess)

        if (msSpecialMessage.anonymous) {
            tvDialogAnonymousMess.text = activity.getString(R.string.dialog_anonymous_description_true_identify)
        } else {
            tvDialogAnonymousMess.text = activity.getString(R.string.dialog_anonymous_description)
        }

        // The click lambdas capture the variable dialog, not its value. They run after create()
        // has assigned it, so dismiss reaches the real dialog.
        var dialog: Dialog? = null
        dialogView.findViewById<View>(R.id.btn_discard).setOnClickListener { v -> dismissDialog(dialog) }
        val viewUserSender = ViewUtils.findView(itemView, R.id.view_user_sender)
        val viewUserAnonymous = ViewUtils.findView(itemView, R.id.view_user_anonymous)
        dialogView.findViewById<View>(R.id.btn_ok).setOnClickListener { v -> toggleAnonymous(dialog, viewUserSender, viewUserAnonymous) }

        alertDialogBuilder.setView(dialogView)

        dialog = alertDialogBuilder.create()
        dialog!!.show()

    }

    private fun dismissDialog(dialog: Dialog?) {
        dialog?.dismiss()
    }

    /**
     * Flips the anonymous flag and swaps which of the sender and anonymous views is shown. Only OK
     * calls this; Discard just dismisses.
     */
    private fun toggleAnonymous(dialog: Dialog?, viewUserSender: View, viewUserAnonymous: View) {
        dialog?.dismiss()
        if (msSpecialMessage.anonymous) {
            msSpecialMessage.anonymous = false
            NetworkUtils.show(viewUserSender)
            NetworkUtils.hide(viewUserAnonymous)
        } else {
            msSpecialMessage.anonymous = true
            NetworkUtils.hide(viewUserSender)
            NetworkUtils.show(viewUserAnonymous)
        }
    }

    /**
     * Both result callbacks are empty, so a failed effect display leaves the frame as it is, with
     * no message.
     */
    private fun showEffectView(effect: Effect, frame: ViewGroup) {
        EffectManager.displayEffect(activity, effect, frame, true, object : ServerApi2.ResultCallback {
            override fun onSuccess(statusCode: Int, result: Any?) {

            }

            override fun onError(statusCode: Int, errorMessage: String?) {

            }
        })
    }

    /**
     * The link's current text acts as the state. Type 2 with no reply: the send text takes the
     * else branch, opens the reply panel, focuses the field and asks for the keyboard. Type 2 with
     * a reply: view_reply opens the panel and switches the text to post_card_view_message, so the
     * next tap takes the first branch and restores the message with view_reply.
     */
    private fun onReplyClicked(view: TextView, viewMessage: View, viewReply: View, edtReply: EditText) {
        if (view.text == activity.getString(R.string.post_card_view_message)) {
            NetworkUtils.show(viewMessage)
            NetworkUtils.hide(viewReply)
            view.text = activity.getString(R.string.view_reply)
        } else {
            replyOpen = true
            viewMessage.visibility = View.GONE
            viewReply.visibility = View.VISIBLE
            // The keyboard is requested only when no reply exists yet. A stored reply is only
            // displayed.
            if (msSpecialMessage.replyMessage.isNullOrBlank()) {
                edtReply.requestFocus()
                //Show Keyboard
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(edtReply, InputMethodManager.SHOW_IMPLICIT)
            } else {
                view.text = activity.getString(R.string.post_card_view_message)
            }
        }
    }

    /**
     * Only a non-blank replyDisplay is sent. Returning false lets TextView run its default Done
     * handling as well.
     */
    private fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            //perform action on done press
            if (!msSpecialMessage.replyDisplay.isNullOrBlank()) {
                sendReply()
            }
        }
        return false
    }

    /**
     * Only Type 1 components let the anonymous setting be changed; other types ignore the tap.
     */
    private fun onSenderClicked(v: View) {
        if (mSpecialMessageComponent.Type == 1) {
            showAnonymousDialog()
        }
    }

    private fun onAnonymousClicked(v: View) {
        if (mSpecialMessageComponent.Type == 1) {
            showAnonymousDialog()
        }
    }


    /**
     * Can be called again on the same holder. The message and reply panels are reset first, then
     * the Type branches set the views. A Type other than 1, 2 or 3 leaves the remaining views as
     * the last bind set them.
     */
    fun bind(specialMessComp: SpecialMessageComponent) {

        val tvReplySpecialMess = ViewUtils.findTextView(itemView, R.id.tv_reply_special_mess)
        val viewMessage = ViewUtils.findView(itemView, R.id.view_message)
        val viewReply = ViewUtils.findView(itemView, R.id.view_reply)
        val edtReply = ViewUtils.findEditText(itemView, R.id.edt_reply)
        val tvReplyMessage = ViewUtils.findTextView(itemView, R.id.tv_reply_message)
        val edtSpecialMessage = ViewUtils.findEditText(itemView, R.id.edt_special_message)
        val tvSpecialMessage = ViewUtils.findTextView(itemView, R.id.tv_special_message)
        val viewUserSend = ViewUtils.findView(itemView, R.id.view_user_sender)
        val viewUserAnonymous = ViewUtils.findView(itemView, R.id.view_user_anonymous)

        this.mSpecialMessageComponent = specialMessComp
        // Keeps the same ChatMessage object the component holds, so the text watchers and the
        // anonymous toggle modify the component's data directly.
        this.msSpecialMessage = specialMessComp.SpecialMessage

        viewMessage.visibility = View.VISIBLE
        viewReply.visibility = View.GONE

        // Type 1 shows the editable message field and hides the reply link.
        if (mSpecialMessageComponent.Type == 1) {
            edtSpecialMessage.visibility = View.VISIBLE
            tvSpecialMessage.visibility = View.GONE
            tvReplySpecialMess.visibility = View.GONE

        } else if (mSpecialMessageComponent.Type == 2) {
            edtSpecialMessage.visibility = View.GONE
            tvSpecialMessage.visibility = View.VISIBLE
            tvSpecialMessage.text = msSpecialMessage.message
            tvReplySpecialMess.visibility = View.VISIBLE

            // With no stored reply, the reply field is shown with the send text. Otherwise the
            // stored reply is shown read-only, with view_reply as the link text.
            if (msSpecialMessage.replyMessage.isNullOrBlank()) {
                NetworkUtils.hide(tvReplyMessage)
                NetworkUtils.show(edtReply)
                tvReplySpecialMess.text = activity.getString(R.string.send_reply_special_mess)
            } else {
                tvReplySpecialMess.text = activity.getString(R.string.view_reply)
                tvReplyMessage.text = msSpecialMessage.replyMessage
                NetworkUtils.show(tvReplyMessage)
                NetworkUtils.hide(edtReply)
            }

            if (!msSpecialMessage.anonymous) {
                NetworkUtils.show(viewUserSend)
                NetworkUtils.hide(viewUserAnonymous)
            } else {
                NetworkUtils.hide(viewUserSend)
                NetworkUtils.show(viewUserAnonymous)
            }

            // A missing receiver is filled in on the model with the current profile's user, and
            // the change stays on the message after bind.
            if (msSpecialMessage.receiver == null) {
                msSpecialMessage.receiver = AppConfig.getCurrentProfile().user
            }

        } else if (mSpecialMessageComponent.Type == 3) {

            NetworkUtils.show(viewReply)
            NetworkUtils.hide(viewMessage)
            NetworkUtils.hide(edtReply)
            NetworkUtils.show(tvReplyMessage)
            tvReplyMessage.text = msSpecialMessage.replyMessage
            NetworkUtils.hide(edtSpecialMessage)
            NetworkUtils.show(tvSpecialMessage)
            tvSpecialMessage.text = msSpecialMessage.message
            NetworkUtils.show(tvReplySpecialMess)
            tvReplySpecialMess.text = activity.getString(R.string.post_card_view_message)

            if (!msSpecialMessage.anonymous) {
                NetworkUtils.show(viewUserSend)
                NetworkUtils.hide(viewUserAnonymous)
            } else {
                NetworkUtils.hide(viewUserSend)
                NetworkUtils.show(viewUserAnonymous)
            }

            // A missing sender is filled in from the current profile, mirroring the receiver case
            // in Type 2.
            if (msSpecialMessage.sender == null) {
                msSpecialMessage.sender = AppConfig.getCurrentProfile().user
            }

        }

        // ORing the flag keeps the underline and any other paint flags, and repeated binds leave
        // it set.
        tvReplySpecialMess.paintFlags = tvReplySpecialMess.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        var effect: Effect? = null
        // The link takes the effect's first tint colour, and only when the tint list is non-empty.
        if (specialMessComp.SpecialMessage.effect != null && specialMessComp.SpecialMessage.effect!!.tints != null && specialMessComp.SpecialMessage.effect!!.tints!!.size > 0) {
            tvReplySpecialMess.setTextColor(specialMessComp.SpecialMessage.effect!!.tints!![0])
        }

        val attrs = intArrayOf(R.attr.ava_default)
        val ta = activity.obtainStyledAttributes(attrs)
        val default_ava = ta.getDrawable(0)
        ta.recycle()

        val tvUserName = ViewUtils.findTextView(itemView, R.id.tv_user_name)
        val imgAvatar = ViewUtils.findView(itemView, R.id.img_avatar)

        val sender = msSpecialMessage.sender
        if (sender != null) {
            AvatarBinder.bindAvatarFrameForAccount(activity, sender, false, imgAvatar)
            tvUserName.text = sender.username
            // Subscribed users get the theme's actionbar attribute, resolved to a resource id and
            // read as a colour. Everyone else gets kTableViewLabelColor, read through
            // MainActivity's instance.
            if (sender.isSubscriptionActive) {
                val outValue = TypedValue()
                activity.theme.resolveAttribute(R.attr.actionbar, outValue, true)
                val actionBarColor = outValue.resourceId
                tvUserName.setTextColor(ContextCompat.getColor(activity, actionBarColor))
            } else {
                tvUserName.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.kTableViewLabelColor))
            }
        }

        val receiver = msSpecialMessage.receiver
        if (receiver != null) {
            val imgAvatarReceiver = ViewUtils.findView(itemView, R.id.img_avatar_receiver)
            val tvUserNameReceiver = ViewUtils.findTextView(itemView, R.id.tv_user_name_reciever)
            AvatarBinder.bindAvatarFrameForAccount(activity, receiver, false, imgAvatarReceiver)
            tvUserNameReceiver.text = receiver.username
            if (receiver.isSubscriptionActive) {
                //get value of attribute actionbar  from theme
                val outValue = TypedValue()
                activity.theme.resolveAttribute(R.attr.actionbar, outValue, true)
                val actionBarColor = outValue.resourceId
                tvUserNameReceiver.setTextColor(ContextCompat.getColor(activity, actionBarColor))
            } else {
                tvUserNameReceiver.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.kTableViewLabelColor))
            }
        }

        // Removes any effect from a previous bind before the new one is applied.
        clearEffect()
        // A message without an effect maps to id 0. Only positive ids show and fill the frame.
        val effectId = if (msSpecialMessage.effect != null) msSpecialMessage.effect!!.getId() else 0L
        if (effectId > 0) {
            itemView.findViewById<View>(R.id.effect_frame).visibility = View.VISIBLE
            AppHelper.logError("---effect used: applying " + effectId)
            // Looks up the full Effect definition by id from the current profile's client.
            effect = AppConfig.getCurrentProfile().client.findEffectById(effectId)

            val effectFrame = itemView.findViewById<ViewGroup>(R.id.effect_frame)

            if (effect != null && !AppHelper.isEmptyOrNull(effect.videoUrl)) {
                // Captures the message being bound. If the holder is detached or rebound to
                // another message object (a reference comparison) before the load returns, the
                // result is dropped.
                val boundMessage = msSpecialMessage
                loadVideoFile(effect.videoUrl!!) { path: String? ->
                    if (isDetached || boundMessage !== msSpecialMessage) return@loadVideoFile

                    if (path == null) {
                        // When the video cannot be obtained, the message's own effect object is
                        // shown through EffectManager, not the looked-up one.
                        showEffectView(boundMessage.effect!!, effectFrame)
                    } else {
                        try {
                            // Binding the same message twice starts two loads whose callbacks both
                            // pass the identity check. Clearing first keeps only one video in the
                            // frame.
                            clearEffect()
                            val inflater = LayoutInflater.from(itemView.context)
                            effectLayout = inflater.inflate(R.layout.effect_video, null) as RelativeLayout
                            videoView = effectLayout!!.findViewById<VideoView>(R.id.videoViewRelative)
                            videoView!!.setVideoURI(Uri.parse(path))
                            effectFrame.addView(effectLayout)
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener. Clearing is posted to the UI
                            // thread.
                            videoView!!.setOnErrorListener { player, what, extra ->
                                if (!isDetached) {
                                    activity.runOnUiThread { clearEffect() }
                                }
                                true
                            }
                            videoView!!.start()
                            // Restarting the player on completion makes the effect video loop
                            // until clearEffect stops it.
                            videoView!!.setOnCompletionListener { onPlay ->
                                startPlayer(onPlay)
                            }

                        } catch (err: Throwable) {
                            err.printStackTrace()
                        }
                    }
                }
            } else {
                // When the effect has no video URL or the lookup failed, the fixed id 97 is looked
                // up from the same client. If that also returns null, nothing is shown.
                if (effect == null) {
                    effect = AppConfig.getCurrentProfile().client.findEffectById(97)
                }
                if (effect != null) {
                    showEffectView(effect, effectFrame)
                }
            }
        } else {
            // Hides the frame, which clearEffect has already emptied.
            itemView.findViewById<View>(R.id.effect_frame).visibility = View.GONE
        }
    }

    /**
     * Calling start on a player that has completed plays it again from the beginning. Any
     * exception, such as an invalid player state, is printed and otherwise ignored.
     */
    private fun startPlayer(player: MediaPlayer) {
        try {
            player.start()
        } catch (err: Throwable) {
            err.printStackTrace()
        }

    }

}
