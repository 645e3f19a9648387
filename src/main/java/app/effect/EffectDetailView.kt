/*
 * Builds and drives a detail panel for one subscribable effect shown inside a fragment. create
 * calls initData, which picks a layout by effect.type, registers a back-press handler and then
 * calls renderEffect. renderEffect fills in the name, tint colours, a preview, price, sale-off and
 * status, then binds the OK button to an action code of 1, 2 or 3. onOkAction carries out that
 * action through the server APIs or the purchase dialog, and reports the code through callback;
 * the code 0 means back, cancel or an unknown action. The fields view, effect, subscripted and
 * mVideo are shared by every method, and release must be called to unregister the back-press
 * handler and stop playback.
 */
package app.effect

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import app.avatar2.AvatarBinder
import app.model2.Effect
import app.model2.EffectManager
import app.model2.ServerApi
import app.model2.ServerApi2
import app.model2.Subscription2
import v9.AppConfig
import app.storage.MediaCache
import app.util.ToastHelper
import app.util2.AppHelper
import app.util2.HttpResponse
import app.util2.HttpTransfer
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.BaseActivity
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.utils.LottieAnimationViewEx
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

class EffectDetailView {
    lateinit var view: View
    lateinit var context: Context
    lateinit var fragment: BaseFragment
    lateinit var effect: Effect
    /**
     * Replaced on every renderEffect call; isPriceHidden, refreshPriceViews and toggleAutoRenew
     * all read it.
     */
    lateinit var subscripted: Subscription2
    /**
     * Receives 0 for back, cancel or an unknown action, otherwise the action code (1, 2 or 3) once
     * that action has finished.
     */
    lateinit var callback: (Int) -> Unit
    /**
     * Set only when a cached video file is played for a type 3 effect; release stops it and clears
     * it.
     */
    var mVideo: VideoView? = null
    private var autoRenew_Cb_frame: View? = null
    private var saleOff_textView: TextView? = null
    var handler: Handler? = null
    /**
     * Reports 0 through callback and returns true whenever the activity hands it a back press.
     */
    private val m_BackPressHandler = BaseActivity.BackPressHandler {
        callback.invoke(0)
        true
    }

    /**
     * Registers the back-press handler only when the activity is a BaseActivity, while release
     * casts to BaseActivity without checking.
     */
    private fun initData(f: BaseFragment, pEffect: Subscription2, onResult: (result: Int) -> Unit) {
        if (f.activity is BaseActivity) {
            (f.activity as BaseActivity).addBackPressHandler(m_BackPressHandler)
        }

        fragment = f
        effect = pEffect.effect
        subscripted = pEffect
        callback = onResult

        // Throws if the fragment has no context, so this must run while the fragment is attached.
        context = f.context!!
        // Type 0 maps to the avatar layout, 1 to joinroom, 2 to roomthumb, 3 and 4 to roombg, and
        // any other value to vip; every layout must contain autoRenew and effect_sale_off_inf or
        // the !! lookups throw.
        if (effect.type == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.effect_detail_avatar, null);
            autoRenew_Cb_frame = view.findViewById(R.id.autoRenew)!!
            saleOff_textView = view.findViewById(R.id.effect_sale_off_inf)!!
        } else if (effect.type == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.effect_detail_joinroom, null);
            autoRenew_Cb_frame = view.findViewById(R.id.autoRenew)!!
            saleOff_textView = view.findViewById(R.id.effect_sale_off_inf)!!
        } else if(effect.type == 3) {
            view = LayoutInflater.from(context).inflate(R.layout.effect_detail_roombg, null);
            autoRenew_Cb_frame = view.findViewById(R.id.autoRenew)!!
            saleOff_textView = view.findViewById(R.id.effect_sale_off_inf)!!
        }
        else if(effect.type == 4) {
            view = LayoutInflater.from(context).inflate(R.layout.effect_detail_roombg, null);
            autoRenew_Cb_frame = view.findViewById(R.id.autoRenew)!!
            saleOff_textView = view.findViewById(R.id.effect_sale_off_inf)!!
        }
        else if(effect.type == 2) {
            view = LayoutInflater.from(context).inflate(R.layout.effect_detail_roomthumb, null);
            autoRenew_Cb_frame = view.findViewById(R.id.autoRenew)!!
            saleOff_textView = view.findViewById(R.id.effect_sale_off_inf)!!
        }
        else {
            view = LayoutInflater.from(context).inflate(R.layout.effect_detail_vip, null);
            autoRenew_Cb_frame = view.findViewById(R.id.autoRenew)!!
            saleOff_textView = view.findViewById(R.id.effect_sale_off_inf)!!
        }
        if (autoRenew_Cb_frame != null) {
            autoRenew_Cb_frame!!.setOnClickListener { view ->
                toggleAutoRenew()
            }
        }
        // Must run after view is inflated, because renderEffect looks up all of its widgets in it.
        renderEffect(effect, pEffect)
    }

    /**
     * Sends a fresh Subscription2 as the change set, holding only the flipped auto-renew flag and
     * a subscriptedType of 0, and passes the current subscription as the target.
     */
    private fun toggleAutoRenew() {
        val d_args = Subscription2()
        d_args.isAutoRenewal = !subscripted.isAutoRenewal
        d_args.subscriptedType = 0
        fragment.showLoading()
        ServerApi.updateSubscription(context, subscripted, d_args, object :
            ServerApi.ObjectCallback {
            override fun onSuccess(code: Int, result: Any?) {
                fragment.hideLoading()
                // Sets the checkbox from subscripted.isAutoRenewal as that object stands after the
                // call.
                refreshPriceViews()
            }

            override fun onError(code: Int, message: String?) {
                fragment.hideLoading()
                val msg = message
                // A null error message shows no toast.
                if (msg != null) {
                    ToastHelper.showSuccessToast(fragment.activity, msg)
                }
            }
        })
    }

    /**
     * True for subscriptedType 11, special types, default subscriptions, or any hvLevel of 2000 or
     * more; for example, hvLevel 3000 hides the price even though the subscription is not default.
     */
    val isPriceHidden: Boolean get() =
            (subscripted.subscriptedType == 11 || subscripted.isSpecialType() ||
                    subscripted.effect.hvLevel >= 2000 || subscripted.isDefault)

    /**
     * When prices are hidden, both frames are gone; otherwise the checkbox is synced and the price
     * frame is made visible, which overrides any earlier decision to hide it.
     */
    private fun refreshPriceViews() {
        val autoRenewFrame = autoRenew_Cb_frame
        if (autoRenewFrame != null) {
            if (isPriceHidden)
                autoRenewFrame.visibility = View.GONE
            else
                autoRenewFrame.findViewById<CheckBox>(R.id.cbAutoRenew)!!.isChecked = subscripted.isAutoRenewal
        }
        val priceFrame = view.findViewById<View>(R.id.price_frame)!!
        if (isPriceHidden)
            priceFrame.visibility = View.GONE
        else
            priceFrame.visibility = View.VISIBLE
    }

    /**
     * Can be called at any time after create; the lookups are wrapped because a layout without
     * these ids makes !! throw, and that exception is swallowed.
     */
    fun release() {
        (fragment.activity as BaseActivity).removeBackPressHandler(m_BackPressHandler)
        try {
            val animFrame = view.findViewById<FrameLayout>(R.id.effect_anim_frame)!!
            animFrame.removeAllViews()
        }
        catch (ert: Throwable) {}
        // Stops playback before dropping the reference so the video does not keep running after
        // the panel goes away.
        if (mVideo != null) {
            mVideo?.stopPlayback()
            mVideo = null
        }
        if (view != null) {
            try {
                val animView = view.findViewById<LottieAnimationViewEx>(R.id.effect_anim)!!
                animView.cancelAnimation()
            }
            catch (thr: Throwable) {
                thr.printStackTrace()
            }
        }
    }

    /**
     * Hides the buttons, price and name while the Lottie effect plays, then brings them back once
     * EffectManager calls back.
     */
    private fun playEffectAnimation() {
        view.findViewById<View>(R.id.buttons_frame)!!.visibility = View.INVISIBLE
        view.findViewById<View>(R.id.price_frame)!!.visibility = View.INVISIBLE
        view.findViewById<View>(R.id.effect_name)!!.visibility = View.INVISIBLE
        val anim_view = view.findViewById<LottieAnimationViewEx>(R.id.effect_anim)!!
        EffectManager.playEffectWithCallback(context, effect, anim_view, false,
            { result, message ->
            val frame = view.findViewById<View>(R.id.effect_and_msg_frame)!!
            // The result and message passed by EffectManager are ignored; the frame slides in
            // whatever they are.
            slideInView(frame) {
                view.findViewById<View>(R.id.buttons_frame)!!.visibility = View.VISIBLE
                view.findViewById<View>(R.id.price_frame)!!.visibility = View.VISIBLE
                view.findViewById<View>(R.id.effect_name)!!.visibility = View.VISIBLE
                // Needed because the price frame was forced visible just above, even when prices
                // should stay hidden.
                refreshPriceViews()
            }
        })
    }

    /**
     * Makes the view visible when the animation starts so it is seen while sliding, and runs
     * whenFinished only from onAnimationEnd.
     */
    private fun slideInView(v: View, whenFinished:()->Unit) {
        val animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_right_center)
        animation.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                v.visibility = View.VISIBLE
                whenFinished()
            }

            override fun onAnimationStart(animation: Animation?) { v.visibility = View.VISIBLE; }
        })
        v.startAnimation(animation)
    }

    /**
     * Returns a local cached path through cb, or null so callers can fall back to displayEffect.
     */
    private fun fileDownload(path: String, cb: ((String?) -> Unit)) {
        val sCacheFile = MediaCache.findCachedPath(path)
        if (sCacheFile != null) {
            cb(sCacheFile)
            return
        }

        HttpTransfer(context, path, object : HttpTransfer.TransferListener {
            override fun onSuccess(transfer: HttpTransfer?, response: HttpResponse?) {
                // Only responses over 100 KiB (102400 bytes) are cached; for example, a 50 KiB
                // response gives cb(null), just like a failure.
                if (response != null && response.length > 100 * 1024) {
                    MediaCache.saveBytes(response.bytes, 0, response.length, path)

                    // Looks the path up again after saving, so cb still gets null if the save left
                    // nothing in the cache.
                    val cacheFile = MediaCache.findCachedPath(path)
                    cb(cacheFile)
                } else cb(null)
            }

            override fun onProgress(transfer: HttpTransfer?, bytesDone: Int, bytesTotal: Int) {
                // nothing
            }

            override fun onError(transfer: HttpTransfer?, message: String?) {
                cb(null)
            }
        }).start()
    }

    /**
     * Reports the outcome through a toast, then passes the boolean result to whenFinished, if
     * there is one.
     */
    private fun purchaseEffect(effect: Effect, whenFinished:((Boolean)->Unit)?) {
        val purchaseDialog = EffectPurchaseDialog.create(fragment, subscripted)
        purchaseDialog.callback = { result, message ->
            if (result) {
                ToastHelper.showErrorToast(fragment.activity, fragment.getString(R.string.success))
            } else {
                if (message != null) {
                    ToastHelper.showErrorToast(fragment.activity, message)
                }
            }
            whenFinished?.invoke(result)
        }
        purchaseDialog.show()
    }

    /**
     * Action 1 sends the effect to its owner, 2 replaces it with another effect of the same type,
     * and 3 opens the purchase dialog.
     */
    fun onOkAction(action: Int) {
        when (action) {
            1 -> { // choose and send
                val e = effect
                val owner = e.owner
                // With no owner, media-type effects show a toast and all others do nothing; in
                // both cases callback is not invoked, so the panel stays open.
                if (owner == null) {
                    if (e.isMediaType())
                        ToastHelper.showSuccessToast(fragment.activity, fragment.getString(R.string.room_select_effect_on_uncreated_room))
                } else {
                    fragment.showLoading()
                    ServerApi2.sendEffect(fragment.activity, effect, owner, object : ServerApi2.StatusCallback {
                        override fun onResult(errorCode: Int, error: String?) {
                            fragment.hideLoading()
                            // Fires whatever errorCode is returned; errors are not shown here.
                            callback(action)
                        }
                    })
                }
            }

            2 -> { // unequip
                // Unequipping works by sending a replacement effect of the same type, found in the
                // current profile's client data, to the same owner.
                val all_effects = AppConfig.getCurrentProfile().client
                val replacement = all_effects.findEffectByType(context, effect.type)
                if (replacement != null) {
                    fragment.showLoading()
                    ServerApi2.sendEffect(context,
                        replacement, effect.owner,
                        object : ServerApi2.StatusCallback {
                            override fun onResult(errorCode: Int, error: String?) {
                                fragment.hideLoading()
                                callback(action)
                            }
                        })
                }
                else callback(action)
            }

            3 -> { // buy
                // Reports only a successful purchase; on failure the panel stays open.
                purchaseEffect(effect, {result:Boolean -> if(result) callback(action)})
            }

            else -> callback(0)
        }
    }

    /**
     * The clicked view is ignored; cancelling is reported the same way as back.
     */
    private fun onCancelClick(view: View) {
        callback(0)
    }

    private fun onOkClick(action: Int, view: View) {
        onOkAction(action)
    }

    /**
     * Can be called again with a new effect and subscription, but it reuses the layout inflated
     * for the first type; every id looked up with !! must exist in that layout.
     */
    fun renderEffect(e: Effect, subs: Subscription2) {
        effect = e
        subscripted = subs
        val profile = AppConfig.getCurrentProfile().user
        val status = view.findViewById<TextView>(R.id.status)!!
        val effectName = view.findViewById<TextView>(R.id.effect_name)!!
        val priceFrame = view.findViewById<View>(R.id.price_frame)!!

        val price = view.findViewById<TextView>(R.id.price)!!
        val subscriptTitle = view.findViewById<TextView>(R.id.period)!!
        val okTitle = view.findViewById<TextView>(R.id.ok_title)!!
        val okButton = view.findViewById<View>(R.id.ok_button)!!
        val cancelButton = view.findViewById<View>(R.id.cancel_button)!!
        val autoRenewText = view.findViewById<TextView>(R.id.autoRenewText)!!
        effectName.text = effect.name
        var nameColor = Color.WHITE
        // Defaults used when the effect's first tint entry is zero.
        var saleOffColor = 0xFFFD2D4A.toInt() // The sale off percent text
        var priceColor = 0xFF808080.toInt() // The price and subscription period
        // When slot 0 is nonzero it becomes the name colour, and slots 1 and 2 fall back to it
        // when they are zero; for example, tints [A, 0, B] give name A, sale-off A and price B. A
        // zero slot 0 keeps all three defaults.
        val tints = e.tints
        if (tints!![0] != 0) {
            nameColor = tints!![0]
            if (tints!![1] != 0) {
                saleOffColor = tints!![1]
            } else {
                saleOffColor = nameColor
            }
            if (tints!![2] != 0) {
                priceColor = tints!![2]
            } else {
                priceColor = nameColor
            }
        }
        effectName.setTextColor(nameColor)
        status.setTextColor(nameColor)
        cancelButton.findViewById<TextView>(R.id.cancel_text)!!.setTextColor(nameColor)
        val tf = saleOff_textView
        tf?.setTextColor(saleOffColor)

        val statusDate = view.findViewById<TextView>(R.id.statusDate)!!
        // Only the exact levels 2000, 3000 and 4000 get a label; a value such as 2500 hides the
        // label, yet isPriceHidden still hides the price.
        if (subscripted.effect.hvLevel == 2000) {
            statusDate.setText(context.getString(R.string.effect_hv_golden))
            statusDate.visibility = View.VISIBLE
        }
        else if (subscripted.effect.hvLevel == 3000) {
            statusDate.setText(context.getString(R.string.effect_hv_platinum))
            statusDate.visibility = View.VISIBLE
        }
        else if (subscripted.effect.hvLevel == 4000) {
            statusDate.setText(context.getString(R.string.effect_hv_diamond))
            statusDate.visibility = View.VISIBLE
        }
        else statusDate.visibility = View.GONE
        subscriptTitle.setTextColor(priceColor)
        price.setTextColor(priceColor)
        // The preview depends on type: 0 binds an avatar frame, 1 plays Lottie with the username,
        // 2 shows the room thumbnail with Lottie, 3 uses a video or falls back to displayEffect,
        // and 4 and 5 call displayEffect.
        if (effect.type == 0) {
            AvatarBinder.bindAvatarFrameItem(context, effect, view)
        } else if (effect.type == 1) {
            val username = view.findViewById<TextView>(R.id.username)!!
            username.text = profile.username
            playEffectAnimation()
        } else if (effect.type == 2) {
            val room = AppConfig.getCurrentProfile().user.myRoom
            if (room != null) {
                val avatar_url = room.thumbnail
                // Adding thumbnailVersion as the Glide signature puts it in the cache key, so a
                // new version loads fresh instead of reusing the cached image.
                val options = RequestOptions().placeholder(R.drawable.me_avata_default)
                    .signature(ObjectKey(room.thumbnailVersion))
                if (avatar_url != null) {
                    val avatar = view.findViewById<ImageView>(R.id.room_avatar)!!
                    Glide.with(context)
                        .load(avatar_url)
                        .apply(options)
                        .into(avatar)
                }
            }
            val anim_view = view.findViewById<LottieAnimationViewEx>(R.id.effect_anim)!!
            EffectManager.playEffect(context, effect, anim_view, true)
        } else if (effect.type == 3) {
            // Without a video URL, or when the download yields no cached file, the effect is shown
            // with displayEffect instead.
            if (effect != null && !AppHelper.isEmptyOrNull(effect.videoUrl)) {
                fileDownload(effect.videoUrl) { scacheFile ->
                    // Load video player
                    if (scacheFile == null)
                    {
                        val animFrame = view.findViewById<FrameLayout>(R.id.effect_anim_frame)!!

                        EffectManager.displayEffect(context, effect, animFrame, true, object : ServerApi2.ResultCallback {
                            override fun onSuccess(code: Int, `object`: Any?) {}

                            override fun onError(code: Int, message: String?) {}
                        })
                    }
                    else
                    {
                        try
                        {
                            val inflater = LayoutInflater.from(fragment.context)
                            val display_view = inflater.inflate(R.layout.effect_video, null) as RelativeLayout
                            val animFrame = view.findViewById<FrameLayout>(R.id.effect_anim_frame)!!
                            // Stops any earlier video and clears the frame before the video layout
                            // is added, so only one player is in the frame.
                            mVideo?.stopPlayback()
                            animFrame.removeAllViews()
                            animFrame.addView(display_view)
                            mVideo = display_view.findViewById<VideoView>(R.id.videoViewRelative)!!
                            mVideo!!.setVideoURI(Uri.parse(scacheFile));
                            // A new Handler is created for each playback; it is used only to delay
                            // the fallback after a playback error.
                            handler = Handler();
                            mVideo!!.setOnErrorListener { mp, what, extra ->
                                handler?.postDelayed({
                                    try
                                    {
                                        val animFrame = view.findViewById<FrameLayout>(R.id.effect_anim_frame)!!

                                        EffectManager.displayEffect(context, effect, animFrame, true, object : ServerApi2.ResultCallback {
                                            override fun onSuccess(code: Int, `object`: Any?) {}

                                            override fun onError(code: Int, message: String?) {}
                                        })
                                    }
                                    catch(thr: Throwable) {}

                                }, 100)
                                // Returning true marks the error as handled, so the completion
                                // listener is not called; 100 ms later the frame switches to
                                // displayEffect.
                                true
                            }
                            mVideo!!.start()
                            // Restarting on completion makes the video loop until release stops
                            // it.
                            mVideo!!.setOnCompletionListener { mediaPlayer ->
                                try {
                                    mediaPlayer.start()
                                } catch (thx: Throwable) {
                                    thx.printStackTrace()
                                }
                            }
                        }
                        catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }
                }
            } else {
                val animFrame = view.findViewById<FrameLayout>(R.id.effect_anim_frame)!!

                EffectManager.displayEffect(context, effect, animFrame, true, object : ServerApi2.ResultCallback {
                    override fun onSuccess(code: Int, `object`: Any?) {}

                    override fun onError(code: Int, message: String?) {}
                })
            }
        }
        else if (effect.type == 4) {
            val animFrame = view.findViewById<FrameLayout>(R.id.effect_anim_frame)!!
            EffectManager.displayEffect(context, effect, animFrame, true, object : ServerApi2.ResultCallback {
                override fun onSuccess(code: Int, `object`: Any?) {}

                override fun onError(code: Int, message: String?) {}
            })
        }
        else if (effect.type == 5) {
            val animFrame = view.findViewById<FrameLayout>(R.id.effect_anim_frame)!!
            EffectManager.displayEffect(context, effect, animFrame, true, object : ServerApi2.ResultCallback {
                override fun onSuccess(code: Int, `object`: Any?) {}

                override fun onError(code: Int, message: String?) {}
            })
        }

        // Hidden first, and made visible below only when there is a weekly price and the
        // subscription is not default.
        priceFrame.visibility = View.GONE

        saleOff_textView!!.visibility = View.GONE
        // The percent shown is the sum of the user and effect sale-off values; for example, 10 + 5
        // formats 15 into the effect_sale_off string, while a sum of 0 keeps the text hidden.
        if (saleOff_textView != null) {
            if (isPriceHidden) {
                saleOff_textView!!.visibility = View.GONE
            }
            else if (AppConfig.getCurrentProfile().user.saleOff + effect.saleOff > 0 && !subscripted.isDefault) {
                saleOff_textView!!.visibility = View.VISIBLE
                val d = AppConfig.getCurrentProfile().user.saleOff + effect.saleOff
                val sale_off_str = String.format(fragment.getString(R.string.effect_sale_off), d)
                saleOff_textView!!.text = sale_off_str
            }
        }

        // Shows the weekly diamond price followed by "/" and the week label.
        if (effect.diamondsW > 0 && !subscripted.isDefault) {
            priceFrame.visibility = View.VISIBLE
            price.text = AppHelper.formatWithDecimals(effect.diamondsW.toInt(), 1)
            subscriptTitle.text = "/" + context.getString(R.string.subscript_week)
        }

        val is_owned = subscripted.state == 1
        if (autoRenew_Cb_frame != null)
            autoRenew_Cb_frame!!.visibility = View.GONE

        // The first matching branch wins: a nonzero subscriptedType that is not expired with id 0
        // gives 3 (extend), a selected effect gives 2, an owned one gives 1, an expired one with
        // id > 0 gives 3 (subscribe), and anything else gives 3 (buy).
        val action_may_be = if (subscripted.subscriptedType != 0 && !subscripted.isExpired && subscripted.id == 0L) {
            status.text = context.getText(R.string.effect_can_extend)
            okTitle.text = context.getString(R.string.buy)
            3
        }
        else if (effect.isSelected) {
            status.text = context.getText(R.string.effect_inuse)
            okTitle.text = context.getString(R.string.effect_unchoose)
            // The auto-renew frame is shown only for the in-use and owned cases, and then hidden
            // again below if prices are hidden.
            autoRenew_Cb_frame?.visibility = View.VISIBLE
            2
        } else if (is_owned) {
            status.text = context.getText(R.string.effect_owned)
            okTitle.text = context.getString(R.string.effect_choose)
            autoRenew_Cb_frame?.visibility = View.VISIBLE
            1
        } else if (subscripted.isExpired && subscripted.id > 0) {
                status.text = context.getText(R.string.effect_exprired)
                okTitle.text = context.getString(R.string.effect_subscript)
                3
            } else {
                status.text = context.getText(R.string.effect_not_own)
                okTitle.text = context.getString(R.string.buy)
                3
            }
        // Runs after the diamond-price check, so it overrides that check's price-frame visibility.
        refreshPriceViews()
        if (isPriceHidden) {
            if (autoRenew_Cb_frame != null) {
                autoRenew_Cb_frame!!.visibility = View.GONE
            }
            // When prices are hidden, a selected effect gets no OK button, so unequipping is not
            // offered.
            if(effect.isSelected) okButton.visibility = View.GONE
            else okButton.visibility = View.VISIBLE
        }
        else okButton.visibility = View.VISIBLE
        val action = action_may_be
        // The action is captured when the listener is bound; each call to renderEffect replaces
        // this listener with a new one.
        okButton.setOnClickListener { view -> onOkClick(action, view) }
        cancelButton.setOnClickListener { view -> onCancelClick(view) }
    }

    companion object {
        /**
         * Each panel made here registers a back-press handler in initData, so it must be paired
         * with release.
         */
        fun create(fragment: BaseFragment, subscripted: Subscription2, OnClick: (Int) -> Unit): EffectDetailView {
            val detailView = EffectDetailView()
            detailView.initData(fragment, subscripted, OnClick)
            return detailView
        }
    }
}
