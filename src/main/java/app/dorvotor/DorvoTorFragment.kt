/*
 * Runs a nine-cell lucky-draw screen for a reward configuration that must be supplied before the
 * activity-created step. Once the shared feed loads, the cells are bound to the configuration's
 * lucky items, and the button colours and background effect are applied. A spin asks the server
 * for the prize, then animates a highlight across the cells with RxJava timers until it lands on
 * the server's choice. After that it decrements the remaining turns and shows a dialog for the
 * prize. The timers live in one CompositeDisposable, so pausing the screen stops a spin and
 * resuming it replays the spin to the same destination.
 */
package app.dorvotor

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import app.asset.WebViewFragment
import app.event.ValueHolder
import app.model2.Effect
import app.model2.EffectManager
import app.model2.FeedCache
import app.model2.FeedCache.FeedListener
import app.model2.Present
import app.model2.RewardConfig
import app.model2.ServerApi2
import app.model2.ServerApi2.ResultCallback
import app.network.applySchedulers
import app.network.hide
import app.network.isNetworkAvailable
import app.network.show
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Observable
import v9.AppConfig
import app.storage.MediaCache
import app.util.ViewUtils
import app.util2.AppHelper
import app.util2.HttpResponse
import app.util2.HttpTransfer
import app.util2.HttpTransfer.TransferListener
import audio.DisplayUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.assets.dorvotor.ItemDorvoTorView
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.utils.ActivityFragmentCarrier
import com.tortefen.mykara.utils.LottieAnimationViewEx
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * The screen state is held in fields shared between the server callback, the timer ticks and the
 * lifecycle methods, and all of them run on the main thread through applySchedulers.
 */
class DorvoTorFragment : BaseFragment() {
    /**
     * The reward being spun: its amount is the remaining turn count and its luckyItems fill the
     * cells; when it is null, no items are bound and no turns are shown.
     */
    private var dorvoTor: RewardConfig? = null
    /**
     * Index of the currently highlighted cell, between 0 and 8; it starts at 0 and is the starting
     * point for each random step of the animation.
     */
    private var selectedIndex: Int = 0
    /**
     * The cell index the server chose for the current spin, kept so that consumeTurn and onResume
     * can use it after the animation ends or is cut off.
     */
    private var destinationIndex: Int = 0
    private var effectView: View? = null
    private var effectVideoView: VideoView? = null
    /**
     * Set in onDestroy so that video download callbacks arriving later do not touch views.
     */
    private var destroyed: Boolean = false
    /**
     * True from the start of a spin animation until its result is consumed; onResume checks it.
     */
    private var spinPending: Boolean = false
    /**
     * Created in onActivityCreated; it holds both the spin ticker and the one-shot result timer,
     * so clearing it cancels either one.
     */
    private lateinit var disposable: CompositeDisposable
    /**
     * Filled in layout order, lucky_item_1 to lucky_item_9, so list position equals cell index.
     */
    private val itemViews = mutableListOf<ItemDorvoTorView>()
    /**
     * Parallel to itemViews: the present at index i is shown in cell i, and server prizes are
     * matched back to a cell by id within this list.
     */
    private var presentItems = mutableListOf<Present>()

    private var dialog : AlertDialog? = null

    /**
     * Called once per finished spin: it lowers only the local turn count, then shows the prize of
     * the destination cell.
     */
    private fun consumeTurn() {
        this.dorvoTor?.also {
            it.amount--
        }
        val present = presentItems[destinationIndex]

        EventBus.getDefault().post(ValueHolder(80, null))

        showPresentDialog(present)
    }

    /**
     * Shows loading, asks the server which present this spin yields and animates toward the cell
     * holding a present with the same id; with no network it only shows an error.
     */
    private fun requestSpin() {
        if (isNetworkAvailable(requireContext())) {
            showLoading()
            ServerApi2.sendPresent(requireActivity(), dorvoTor, object : ResultCallback {
                override fun onSuccess(code: Int, rawResponse: Any?) {
                    hideLoading()


                    // A response that is not a Present, or a present whose id matches no cell,
                    // only hides the loading indicator, so no animation starts and no turn is
                    // consumed.
                    val present = rawResponse as? Present

                    if (present != null) {
                        var id = presentItems.indexOfFirst { it.id == present.id }

                        if (id >= 0) {
                            startDestinationSelection(id)
                        }
                    }


                }

                override fun onError(code: Int, errorMessage: String?) {
                    hideLoading()
                    showErrorMessage(errorMessage)
                }
            })

            return
        }

        showErrorMessage(getString(R.string.message_network_error))
    }

    /**
     * Passed where EffectManager needs a callback whose result this screen ignores.
     */
    private inner class EmptySelectCallback : ResultCallback {
        override fun onSuccess(code: Int, rawResponse: Any?) {
        }

        override fun onError(code: Int, errorMessage: String?) {
        }
    }

    /**
     * Receives the raw download for a video effect and reports a local file path, or null, to the
     * lambda l.
     */
    private class DownloadCallback(private val url: String, private val l: (String?) -> Unit) :
        TransferListener {
        override fun onProgress(transfer: HttpTransfer?, state: Int, progress: Int) {
        }

        override fun onSuccess(transfer: HttpTransfer?, response: HttpResponse?) {
            if (response != null) {
                // Only bodies larger than 102400 bytes (100 * 1024) are cached and reported; a
                // smaller body, a null response or an error all report null, which makes
                // applyEffect fall back to the static effect.
                if (response.size() > 100 * 1024) {
                    MediaCache.saveBytes(response.bytes(), 0, response.size(), url)

                    // The path is read back from MediaCache after saving rather than built here,
                    // so l receives whatever the cache reports for this url.
                    val path = MediaCache.findCachedPath(url)

                    this.l(path)

                    return
                }
            }

            this.l(null)
        }

        override fun onError(transfer: HttpTransfer?, errorMessage: String?) {
            this.l(null)
        }
    }

    /**
     * Checks the media cache first, so each url is downloaded only while it is not cached; the
     * callback gets a local path or null.
     */
    private fun loadVideoEffect(url: String, callback: (String?) -> Unit) {
        var cached = MediaCache.findCachedPath(url)

        if (cached != null) {
            callback(cached)

            return
        }

        // start new network request...
        HttpTransfer(requireActivity(), url, DownloadCallback(url, callback)).start()
    }

    /**
     * Picks the background for effect_frame: hidden without a usable effect, a static effect when
     * the configured effect has no video, otherwise a looping downloaded video.
     */
    private fun applyEffect() {
        var shopItem = dorvoTor ?: return

        // A missing bgEffect or an id of 0 or less hides the whole frame.
        if (shopItem.bgEffect == null || shopItem.bgEffectId <= 0) {
            ViewUtils.findView(view, R.id.effect_frame).visibility = View.GONE
            return
        }

        ViewUtils.findView(view, R.id.effect_frame).visibility = View.VISIBLE

        val effectId = shopItem.bgEffectId

        AppHelper.logError("---effect used: applying $effectId")

        // The effect is looked up by id in the current profile; if it is not found, the item's own
        // bgEffect is shown in its place.
        var effect = AppConfig.getCurrentProfile().client.findEffectById(effectId.toLong())

        val effectFrame = ViewUtils.findViewGroup(view, R.id.effect_frame)

        if (effect == null || AppHelper.isEmptyOrNull(effect.videoUrl)) {
            showEffectFrame(effect ?: shopItem.bgEffect, effectFrame)

            return
        }

        val videoUrl = effect.videoUrl
        this.loadVideoEffect(videoUrl) { url ->
            if (this@DorvoTorFragment.destroyed) {
                return@loadVideoEffect
            }

            if (url == null) {// the video could not be loaded, show the item's background effect instead
                showEffectFrame(shopItem.bgEffect, effectFrame)

                return@loadVideoEffect
            }

            try {
                // Clears any earlier effect, including a previous video, before inflating the new
                // one, so only one video plays in the frame.
                removeEffectViews()

                effectView = LayoutInflater.from(requireContext()).inflate(R.layout.effect_video, null) as RelativeLayout

                effectVideoView = effectView!!.findViewById<View>(R.id.videoViewRelative) as VideoView

                effectVideoView!!.setVideoURI(Uri.parse(url))
                effectFrame.addView(effectView)

                // Returning true marks the playback error as handled; the video views are then
                // removed on the UI thread, leaving the frame empty.
                effectVideoView!!.setOnErrorListener { mp, what, extra ->
                    if (this@DorvoTorFragment.destroyed == false) {
                        requireActivity().runOnUiThread { removeEffectViews() }
                    }
                    true
                }

                effectVideoView!!.start()

                // Restarting on completion makes the video loop for as long as the screen is
                // shown.
                effectVideoView!!.setOnCompletionListener { it ->
                    try {
                        it.start()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Colours the two buttons from the reward's tint list, using entries 3, 4 and 5 when present
     * and the hard-coded defaults otherwise; with five tint colours, for example, the outline and
     * first gradient colour come from the list and the second gradient colour keeps its default.
     */
    private fun applyButtonColors() {
        val item = dorvoTor ?: return
        var outline_color1 = Color.parseColor("#fffdaf22")
        var bg_color1 = Color.parseColor("#fffdbf1c")
        var bg_color2 = Color.parseColor("#ffff5549")
        val tintColors = item.parseTintColors()
        if (tintColors.size >= 4) {
            outline_color1 = tintColors[3]
        }
        if (tintColors.size >= 5) {
            bg_color1 = tintColors[4]
        }
        if (tintColors.size >= 6) {
            bg_color2 = tintColors[5]
        }

        ViewUtils.findTextView(view, R.id.btn_guide_lucky_turn).setTextColor(outline_color1)

        // The guide button gets a pill-shaped outline drawn in the outline colour with a
        // transparent fill, which is why the text colour is set to the same value.
        var drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE;
        drawable.cornerRadius = ViewUtils.dpToPx(100).toFloat()
        drawable.setColor(0x000000)
        drawable.setStroke(ViewUtils.dpToPx(1), outline_color1)
        ViewUtils.findView(view, R.id.btn_guide_lucky_turn).background = drawable

        // The next-turn button gets a pill-shaped left-to-right gradient between the two
        // background colours.
        drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE;
        drawable.cornerRadius = ViewUtils.dpToPx(100).toFloat()
        drawable.orientation = GradientDrawable.Orientation.LEFT_RIGHT
        drawable.setColors(intArrayOf(bg_color1,bg_color2))
        ViewUtils.findView(view, R.id.btn_next_turn).background = drawable
    }

    /**
     * Runs after the feed loads: it adapts the grid margins to the screen shape, collects the nine
     * cell views, binds the reward's items to them and then applies colours, effect and turn
     * buttons.
     */
    private fun setupItems() {
        val screenRatio: Float = DisplayUtils.getScreenHeight() / DisplayUtils.getScreenWidth()

        // On screens whose height-to-width ratio is under 1.8, the grid is narrowed by side
        // margins of one sixth of the screen width each, so a 1080-pixel-wide screen gets
        // 180-pixel margins, plus a 40 dp bottom margin.
        if (screenRatio < 1.8f) {
            val cellViews: View = ViewUtils.findView(view, R.id.cells)
            var viewLayoutParams: ViewGroup.LayoutParams = cellViews.layoutParams
            var layoutParams: ConstraintLayout.LayoutParams =
                viewLayoutParams as ConstraintLayout.LayoutParams
            val marginPadding: Int = (DisplayUtils.getScreenWidth() / 6).toInt()
            layoutParams.setMargins(
                marginPadding,
                0,
                marginPadding,
                ViewUtils.dpToPx(40)
            ) //left,top,right,bottom

            cellViews.layoutParams = layoutParams
        }


        itemViews.add(ViewUtils.findView(view, R.id.lucky_item_1) as ItemDorvoTorView)
        itemViews.add(ViewUtils.findView(view, R.id.lucky_item_2) as ItemDorvoTorView)
        itemViews.add(ViewUtils.findView(view, R.id.lucky_item_3) as ItemDorvoTorView)
        itemViews.add(ViewUtils.findView(view, R.id.lucky_item_4) as ItemDorvoTorView)
        itemViews.add(ViewUtils.findView(view, R.id.lucky_item_5) as ItemDorvoTorView)
        itemViews.add(ViewUtils.findView(view, R.id.lucky_item_6) as ItemDorvoTorView)
        itemViews.add(ViewUtils.findView(view, R.id.lucky_item_7) as ItemDorvoTorView)
        itemViews.add(ViewUtils.findView(view, R.id.lucky_item_8) as ItemDorvoTorView)
        itemViews.add(ViewUtils.findView(view, R.id.lucky_item_9) as ItemDorvoTorView)

        val present = dorvoTor

        if (present != null) {
            val items = present.luckyItems

            if (items != null) {
                presentItems.clear()
                presentItems.addAll(items)

                // Items are bound by position, so the first item goes to lucky_item_1 and so on;
                // when luckyItems is null, presentItems keeps its previous contents.
                presentItems.forEachIndexed { index, item ->
                    itemViews[index].bind(item, present)
                }
            }
        }

        // now let's apply colors
        applyButtonColors()

        // now let's apply effect
        applyEffect()

        // apply turn button
        updateTurnButtons()
    }

    /**
     * Clearing the disposable stops any running spin ticker or pending result timer, but
     * spinPending stays true so onResume can replay that spin.
     */
    override fun onPause() {
        disposable.clear()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // A spin cut short by onPause runs again toward the same destination.
        if (spinPending) {
            startDestinationSelection(destinationIndex)
        }
    }

    /**
     * Marks the fragment so that asynchronous effect callbacks no longer touch views.
     */
    override fun onDestroy() {
        this.destroyed = true

        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_lucky_present, container, false)
    }

    /**
     * Moves the highlight: the old cell is deselected before selectedIndex changes, so exactly one
     * cell stays highlighted.
     */
    fun selectIndex(index: Int) {
        Log.d("Lucky", "selectIndex" + index)
        itemViews[selectedIndex].setRootContentSelected(false)
        selectedIndex = index

        itemViews[index].setRootContentSelected(true)
    }

    /**
     * Must be called before onActivityCreated, because setupItems reads dorvoTor. If it is
     * null, no items are bound and the out-of-turn button is shown.
     */
    fun setDorvoTor(_DorvoTor: RewardConfig) {
        dorvoTor = _DorvoTor
    }

    /**
     * Wires the buttons and creates the disposable before the feed is requested, so the disposable
     * exists by the time onPause or a spin uses it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        ViewUtils.findView(view, R.id.btn_back).setOnClickListener { onBackClicked(it) }
        ViewUtils.findView(view, R.id.btn_guide_lucky_turn).setOnClickListener {
            onGuideClicked(
                it
            )
        }
        ViewUtils.findView(view, R.id.btn_next_turn).setOnClickListener {
            onNextTurnClicked(
                it
            )
        }

        disposable = CompositeDisposable()
        // setupItems runs only after the shared feed has loaded, because the effect lookup in
        // applyEffect reads the current profile; a failed load only shows an error and leaves the
        // cells unbound.
        FeedCache.getInstance().loadFeed(requireActivity(), null, false, object :
            FeedListener {
            override fun onLoaded() {
                setupItems()
            }

            override fun onFailed() {
                showErrorMessage(getString(R.string.server_error_common))
            }
        })
    }

    /**
     * Empties effect_frame and, if a video was shown, stops its playback and drops both references
     * so later calls see no video.
     */
    private fun removeEffectViews() {
        val groupView: ViewGroup = ViewUtils.findViewGroup(view, R.id.effect_frame)

        groupView.removeAllViews()

        if (effectView != null) {
            effectVideoView!!.stopPlayback()
            effectView = null
            effectVideoView = null
        }
    }

    private fun showEffectFrame(effect: Effect, group: ViewGroup) {
        EffectManager.displayEffect(requireActivity(), effect, group, true, EmptySelectCallback())
    }

    /**
     * Builds and shows the prize dialog, choosing the image and message from the present type; the
     * receive button only dismisses it.
     */
    private fun showPresentDialog(present : Present) {
        var build = AlertDialog.Builder(requireContext())
        val inflate =
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_lucky_present_success, null)

        build.setView(inflate)
        var imgDiamondCenter = inflate.findViewById<ImageView>(R.id.img_diamond)
        var imgPresentBottom = inflate.findViewById<View>(R.id.view_img_effect_present)
        var imgPresentTop = inflate.findViewById<ImageView>(R.id.img_present)
        var effectPresent = inflate.findViewById<LottieAnimationViewEx>(R.id.effect_present)
        var tvMessage = inflate.findViewById<TextView>(R.id.tv_lucky_present_message)
        var btnReceive = inflate.findViewById<TextView>(R.id.btn_receive)

        btnReceive.setOnClickListener {
            dismissDialog(it)
        }

        when (present.type) {
            0 -> { // diamonds
                imgDiamondCenter.show()

                imgPresentBottom.hide()

                var strAmount = String.format(
                    "%d %s",
                    present.amount.toInt(),getString(R.string.diamonds))

                tvMessage.setText(getString(R.string.dialog_lucky_present_message, strAmount, dorvoTor!!.name))

                btnReceive.setText(getString(R.string.receive_diamond))
            }

            1 -> { // experience
                imgPresentTop.setImageResource(R.drawable.run_app_dialog_top_img)

                tvMessage.setText(getString(R.string.dialog_lucky_present_exp, present.amount.toInt(),dorvoTor!!.name ))
                btnReceive.setText(getString(R.string.dialog_lucky_present_receive_exp))
            }

            2 -> { // lost turn
                imgPresentTop.setImageResource(R.drawable.quaymatluot)

                tvMessage.setText(getString(R.string.dialog_lucky_present_lostturn))
                btnReceive.setText(getString(R.string.exit_app_button_ok))
            }

            4 -> { // beans
                imgDiamondCenter.show()
                imgDiamondCenter.setImageResource(R.drawable.beans_big3x)

                imgPresentBottom.hide()


                var strAmount = String.format(
                    "%d %s",
                    present.amount.toInt(),getString(R.string.beans))

                tvMessage.setText(getString(R.string.dialog_lucky_present_message, strAmount, dorvoTor!!.name))
                btnReceive.setText(getString(R.string.receive_beans))
            }
            else -> { // a shop item as present
                imgDiamondCenter.hide()

                imgPresentBottom.show()

                // For shop items, an animated thumbnail effect is preferred over a static
                // thumbnail image when the item has one.
                val item = present.presentItem
                val itemEffect = item.thumbEffect
                if (itemEffect != null) {
                    effectPresent.show()
                    imgPresentTop.hide()
                    EffectManager.playEffect(context, itemEffect, effectPresent, true)
                } else {
                    effectPresent.hide()
                    imgPresentTop.show()
                    item.loadThumb(imgPresentTop)
                }

                // Items of type5 value 5 show a quantity, as in name x3 for an amount of 3; other
                // items show only their name.
                if (item.type5 == 5) {
                    var strAmount = String.format(
                        "%s x%d",
                        item.name,  present.amount.toInt())

                    tvMessage.setText(getString(R.string.dialog_lucky_present_message, strAmount, dorvoTor!!.name))

                } else {
                    var strAmount = String.format(
                        "%s",
                        item.name)

                    tvMessage.setText(getString(R.string.dialog_lucky_present_message, strAmount, dorvoTor!!.name))

                }
                btnReceive.setText(getString(R.string.receive_present))
            }
        }


        dialog = build.create()
        dialog?.show()

        // Sets the reload_floating session flag each time a prize dialog is shown.
        AppConfig.getSessionConfig().putBoolean(true, "reload_floating")
    }

    private fun dismissDialog(view: View?) {

        dialog?.dismiss()

    }

    /**
     * Animates the highlight toward index and consumes the turn at the end; calling it again first
     * clears any spin already running, so only one ticker is active.
     */
    private fun startDestinationSelection(index: Int) {
        destinationIndex = index
        spinPending = true
        Log.d("Lucky", "destinationItemSelect = " + destinationIndex)
        disposable.clear()

        // The next-turn button stays disabled for the whole animation and is re-enabled only by
        // updateTurnButtons after the result.
        ViewUtils.findView(view, R.id.btn_next_turn).isEnabled = false

        val numberCount = 9
        val l = 20L
        // Emits 20 ticks, numbered 0 to 19, the first after 500 ms and the rest 200 ms apart, so
        // the last tick fires about 4300 ms after the start.
        val d =
            Observable.intervalRange(0L, l, 500L, 200, TimeUnit.MILLISECONDS)

        disposable.add(
            d.applySchedulers()
                .subscribe { value ->
                    Log.d("Lucky", "interval value" + value)

                    // Each tick jumps 1 to 6 cells forward, wrapping around the nine cells; from
                    // cell 7 a jump of 4 lands on (7 + 4) % 9 = 2.
                    val increase = Random.nextInt(1, 7)
                    var loop =
                        (selectedIndex + increase) % numberCount
                    // on the last tick stop at the destination and show the result shortly after
                    if (value >= l - 1) {
                        loop = destinationIndex

                        // The result is shown from a separate 200 ms timer added to the same
                        // disposable, so a pause in that window cancels it and leaves spinPending
                        // set for the replay.
                        disposable.add(Observable.intervalRange(0L, 1L, 200L, 200L, TimeUnit.MILLISECONDS)
                            .applySchedulers()
                            .subscribe {
                                spinPending = false
                                consumeTurn()
                                updateTurnButtons()
                            })
                    }

                    selectIndex(loop)
                })
    }

    /**
     * Re-enables the spin button and shows it with the remaining count while at least one turn is
     * left; otherwise the out-of-turn button replaces it.
     */
    private fun updateTurnButtons() {
        ViewUtils.findView(view, R.id.btn_next_turn).setEnabled(true)

        val present = dorvoTor

        if (present == null || present.amount < 1) {
            ViewUtils.findView(view, R.id.btn_next_turn).hide()
            ViewUtils.findView(view, R.id.btn_out_of_turn).show()
            return
        }

        val textView: TextView = ViewUtils.findTextView(view, R.id.btn_next_turn)

        textView.text = getString(R.string.next_turn, present.amount)


        ViewUtils.findView(view, R.id.btn_next_turn).show()
        ViewUtils.findView(view, R.id.btn_out_of_turn).hide()
    }

    private fun onBackClicked(view: View) {
        requireActivity().onBackPressed()
    }

    /**
     * Opens the reward's guide page in a web view under the guide title; the link is passed on
     * as-is even when the reward is null.
     */
    private fun onGuideClicked(view: View) {
        val activity = requireActivity()
        val title: String = getString(R.string.guide)
        val present = dorvoTor

        ActivityFragmentCarrier.startFragment(
            activity,
            WebViewFragment.newInstance(title, present?.guideLink)
        )
    }

    /**
     * Each tap starts a new server request, and the button is disabled only once a spin animation
     * begins.
     */
    private fun onNextTurnClicked(view: View) {
        requestSpin()
    }
}
