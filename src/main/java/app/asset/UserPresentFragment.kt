/*
 * Shows the current user's gifts (presentType 1) or owned effects (presentType 2) in a
 * RecyclerView, and carries out the actions that GiftAssetAdapter reports back through
 * AssetActionListener. loadGiftsAndShow fetches the list from ServerApi2, rebuilds the shared
 * items list of LevelState rows and hands it to adapterGift. It runs again on resume, on
 * pull-to-refresh, on the refresh button, on the live-room callback, on event 115 and after server
 * actions that succeed. Use and buy actions confirm in an AlertDialog, call ServerApi2, then show
 * a toast and reload. Two share paths inflate a fixed-size view into ln_test_share, wait for Glide
 * images, capture the view to a PNG and send it through an ACTION_SEND intent, with shareCaptured
 * limiting each share to one capture.
 */
package app.asset

import android.content.DialogInterface
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jess.ui.TwoWayGridView
import com.tortefen.mykara.BaseApplication
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.MainActivity
import com.tortefen.mykara.assets.exchange.diamond.ExchangeDiamondActivity
import com.tortefen.mykara.assets.luckygifts.LuckyGiftsActivity
import com.tortefen.mykara.assets.dorvotor.DorvoTorActivity
import com.tortefen.mykara.cmh.CreateCMHActivity
import com.tortefen.mykara.customview.AvatarImage
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.fragment.WebViewFragment
import com.tortefen.mykara.utils.ActivityFragmentCarrier
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import app.util.NetworkUtils
import app.util.ToastHelper
import app.util.ViewUtils
import app.util.ActionSheetFragment
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Locale
import java.util.Vector
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.model2.ApiPaths
import app.model2.FeedCache
import app.model2.ServerApi2
import app.model2.Effect
import app.model2.RewardConfig
import app.model2.ShopItem2
import app.model2.Subscription2
import app.model2.UserProfile
import app.model2.BaseModel
import app.event.ValueHolder
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import app.json.SafeJsonObject
import app.callbacks.StatusCallback
import app.callbacks.ResultCallback
import v9.AppConfig
import app.friends.FriendFinderFragment
import app.membership.GenreDialog

/**
 * setPresentType has to be called before the view is created. initViews reads presentType once for
 * the no-data text, and while online, loadGiftsAndShow loads nothing for any value other than 1 or
 * 2, including the default 0.
 */
class UserPresentFragment  : BaseFragment(), GiftAssetAdapter.AssetActionListener
{
    // 1 = gifts, 2 = effects
    private var presentType = 0
    // Assigned only in initViews. Callbacks that call notifyDataSetChanged or setItems rely on
    // initViews having run first in onActivityCreated.
    private lateinit var adapterGift: GiftAssetAdapter
    // The view being captured for sharing. Both onRemoveGift and shareGiftAchievement replace it
    // with a newly inflated layout, and the capture callbacks always read the latest one.
    private lateinit var shareView: View
    private lateinit var shareBmp: Bitmap
    // The on-screen LinearLayout (ln_test_share) that hosts shareView, so the share view is
    // attached and laid out before it is drawn to a bitmap.
    private lateinit var testShare: LinearLayout

    // These three views come from the share layout inflated in onRemoveGift and are assigned only
    // there. loadAvatarAndShare reads avatarImage, so it can only run after onRemoveGift.
    private lateinit var avatarImage: AvatarImage
    private lateinit var tvUserName: TextView
    private lateinit var tvJoinMykara: TextView
    // Guards loadGiftsAndShow against overlapping requests. It is set true before a request and
    // cleared through setLoading(false) in that request's callback.
    private var isLoading = false
    // One-shot flag for each share. It is reset to false when a share starts, and the first
    // capture callback to run sets it, so every later delayed callback returns without sharing
    // again.
    private var shareCaptured = false

    // Rows handed to adapterGift: a header LevelState (1 for gifts, 3 for effects) followed by one
    // child row per entry. While offline, its size decides between the offline view and an error
    // toast.
    private val items = ArrayList<LevelState>()
    // Copy of the last non-empty gift list. shareGiftAchievement picks its entries from it, so
    // sharing needs a successful gift load first.
    private val donations = ArrayList<RewardConfig>()

    // Positive action of showRoomExpiredDialog. It passes the profile's isVipUser flag to
    // pushRenewRoom.
    private fun onRenewConfirm(di: DialogInterface, which: Int) {
        pushRenewRoom(AppConfig.getCurrentProfile().isVipUser)
    }

    // Reached only from the Use button of showUseCardDialog's warning dialog, which is added only
    // when isOK is true.
    private fun onUseConfirm(donation: RewardConfig, di: DialogInterface, which: Int) {
        val user = AppConfig.getCurrentProfile().user
        // When gender is not set, a GenreDialog is shown first and the donation is sent only if it
        // returns index 1. Any other result sends nothing.
        if (!user.isGenderSet) {
            val genreDialog = GenreDialog(requireActivity()) { index, input ->
                if (index == 1) {
                    sendDonation(donation)
                }
            }
            genreDialog.show()
            return
        }
        sendDonation(donation)
    }

    // Use button of the non-member dialog in showUseCardDialog. It has the same outcome as
    // onUseConfirm, but the GenreDialog result goes through onUseAsNonMemberResult, which sends
    // only for index 1.
    private fun onUseAsNonMemberConfirm(donation: RewardConfig, di: DialogInterface, which: Int) {
        val user = AppConfig.getCurrentProfile().user
        if (!user.isGenderSet) {
            val genreDialog = GenreDialog(requireActivity()) { index, input ->
                onUseAsNonMemberResult(donation, index, input)
            }
            genreDialog.show()
            return
        }
        sendDonation(donation)
    }

    private fun onUseAsNonMemberResult(donation: RewardConfig, index: Int, input: String?) {
        if (index == 1) {
            sendDonation(donation)
        }
    }

    // Callback of ServerApi2.useRoomExpBuff, started from sendRoomGift for type 9. A null error
    // means success. With hasHour the hours string receives times as a Float; otherwise times is
    // truncated, e.g. 3.0 days becomes 3. Success reloads the whole list.
    private fun onBuyExpResult(
        donation: RewardConfig, hasHour: Boolean, times: Float, response: Int, error: String?
    ) {
        hideLoading()
        if (error == null) {
            val showString =
                if (hasHour) {
                    String.format(getString(R.string.mess_buff_room_exp_ok_hours), donation.buffFactor, times)
                } else {
                    String.format(
                        getString(R.string.mess_buff_room_exp_ok),
                        donation.buffFactor,
                        times.toInt()
                    )
                }
            showSuccessMessage(showString)
            loadGiftsAndShow()
        } else {
            showErrorMessage(error)
        }
    }

    // Same flow as onBuyExpResult for the non-experience room buff (useRoomBuff). It uses the
    // mess_buff_room strings and also reloads the list on success.
    private fun onBuyResult(
        donation: RewardConfig, hasHour: Boolean, times: Float, response: Int, error: String?
    ) {
        hideLoading()
        if (error == null) {
            val showString =
                if (hasHour) {
                    String.format(getString(R.string.mess_buff_room_ok_hours), donation.buffFactor, times)
                } else {
                    String.format(getString(R.string.mess_buff_room_ok), donation.buffFactor, times.toInt())
                }
            showSuccessMessage(showString)
            loadGiftsAndShow()
        } else {
            showErrorMessage(error)
        }
    }

    // Callback of useUserExpBuff from sendUserGift. Unlike the room results, success only calls
    // notifyDataSetChanged on the current rows and does not reload from the server.
    private fun onUserBuyResult(
        donation: RewardConfig, hasHour: Boolean, times: Float, response: Int, error: String?
    ) {
        hideLoading()
        if (error == null) {
            val showString =
                if (hasHour) {
                    String.format(getString(R.string.mess_buff_user_exp_ok_hours), donation.buffFactor, times)
                } else {
                    String.format(
                        getString(R.string.mess_buff_user_exp_ok),
                        donation.buffFactor,
                        times.toInt()
                    )
                }
            showSuccessMessage(showString)
            adapterGift.notifyDataSetChanged()
        } else {
            showErrorMessage(error)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_present, container, false)
    }

    // The fragment's view exists at this point, so initViews can look up views through view. The
    // EventBus registration and the live-room callback are both undone in onDestroy. The callback
    // reloads the list for every status it reports, whatever requestCode or result it carries.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        registerEventBus()
        initViews()
        AppConfig.registerLiveRoomCallback(requireActivity(), object : StatusCallback {
            override fun onStatus(requestCode: Int, result: String?) {
                loadGiftsAndShow()
            }
        })
    }

    // Called from onRemoveGift's Glide listener once the background image has loaded or failed. It
    // loads the circle-cropped avatar into avatarImage, then schedules onPresentImageLoaded, which
    // captures and shares shareView.
    private fun loadAvatarAndShare() {
        shareCaptured = false
        val attrs = intArrayOf(R.attr.ava_default) // this is an array of defined attribute
        // The ava_default theme attribute is resolved against the activity theme and used as the
        // placeholder while the avatar loads. The TypedArray is recycled right after index 0 is
        // read.
        val ta = requireActivity().obtainStyledAttributes(attrs)
        val idx = 0 // index
        val ava_default =
            ta.getDrawable(idx)
        ta.recycle()

        // The ObjectKey signature built from avatarVersion makes Glide treat each avatar version
        // as a separate cache entry, so a new version is fetched instead of an old cached image.
        val options = RequestOptions()
            .transform(CircleCrop())
            .signature(ObjectKey(AppConfig.getCurrentProfile().user.avatarVersion.toString()))
            .placeholder(ava_default)

        Glide.with(BaseApplication.getInstance())
            .load(AppConfig.getCurrentProfile().user.avatar)
            .apply(options)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    p: GlideException?, model: Any?, target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // On failure the capture waits 1000 ms instead of 200 ms. Returning false lets
                    // Glide still apply its own failure handling to the target.
                    val delayMillis: Long = 1000
                    val handler = Handler()
                    handler.postDelayed({ onPresentImageLoaded() }, delayMillis)
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable, model: Any, target: Target<Drawable>,
                    dataSource: DataSource, isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide place the loaded drawable into the target. The
                    // 200 ms post gives the avatar view time to redraw before the capture.
                    val delayMillis: Long = 200
                    val handler = Handler()
                    handler.postDelayed({
                        Log.d("UserGiftFragment", "run: Image loaded")
                        onPresentImageLoaded()
                    }, delayMillis)
                    return false
                }
            })
            .into(avatarImage.avatarImageView)

        avatarImage.setMsAccount(AppConfig.getCurrentProfile().user)
        avatarImage.loadAvatar()
        // This fixed 1000 ms post runs regardless of the Glide listener. onPresentImageLoaded can
        // therefore be called more than once for a single share, but only the first call captures
        // and shares shareView.
        val delayMillis: Long = 1000
        Handler().postDelayed({ onPresentImageLoaded() }, delayMillis)
    }


    // Undoes both registrations made in onActivityCreated, so EventBus events and live-room
    // statuses stop reaching this fragment.
    override fun onDestroy() {
        unregisterEventBus()
        AppConfig.unregisterLiveRoomCallback(requireActivity())
        super.onDestroy()
    }

    // Event 115 is posted by sendDonation on success. This instance therefore receives its own
    // post as well as reloading through reloadAfterSuccess, and the isLoading guard drops a load
    // that arrives while another is in progress.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ValueHolder) {
        if (ev.number == 115) {
            loadGiftsAndShow()
        }
    }

    // Reloads each time the fragment becomes visible. The first resume comes after
    // onActivityCreated, so adapterGift already exists.
    override fun onResume() {
        super.onResume()
        loadGiftsAndShow()
    }


    // Only stores the value. The no-data text chosen in initViews is not updated if this is called
    // after the view is built.
    fun setPresentType(presentType: Int) {
        this.presentType = presentType
    }

    // Confirm dialog for a user experience buff. The format calls use Locale.US, so decimals use a
    // '.' separator. The one-element BooleanArray and FloatArray are filled before the dialog
    // shows and are read by the OK lambda when it is pressed.
    override fun onUserBuy(donation: RewardConfig) {
        val builder = AlertDialog.Builder(requireContext())

        val hasHours = donation.buffHours
        val locale = Locale.US
        var message = String.format(
            locale,
            getString(R.string.mess_buff_user_exp),
            donation.name, donation.buffFactor, donation.buffDays,
            donation.buffDays, donation.buffFactor
        )
        val hasHour = BooleanArray(1)
        val times = FloatArray(1)
        hasHour[0] = false
        times[0] = donation.buffDays.toFloat()
        // Durations under 24 hours switch to the hour wording and send hours() as times. For
        // example, hours() of 6 gives hasHour true and times 6.0, while 48 keeps times =
        // donation.buffDays and the plain message.
        if (hasHours < 24) {
            hasHour[0] = true
            times[0] = donation.buffHours
            message = String.format(
                locale,
                getString(R.string.mess_buff_user_exp_hour),
                donation.name, donation.buffFactor, hasHours.toFloat(),
                hasHours.toFloat(), donation.buffFactor
            )
        }
        builder.setMessage(message)
        builder.setNegativeButton(R.string.cancel2, null)
        builder.setPositiveButton(R.string.ok) { dialog, which -> onUserBuyConfirm(donation, times[0], hasHour[0]) }
        builder.create().show()
    }

    private fun onUserBuyConfirm(donation: RewardConfig, times: Float, hasHour: Boolean) {
        sendUserGift(donation, times, hasHour)
    }

    // Only the first call of one share captures shareView with ViewUtils.viewToBitmap and shares
    // it as share_mic.png. This path comes from onRemoveGift through loadAvatarAndShare.
    private fun onPresentImageLoaded() {
        if (shareCaptured) return
        shareCaptured = true
        shareBmp = ViewUtils.viewToBitmap(shareView)
        shareImage(shareBmp, "share_mic")
    }

    // Counterpart of onPresentImageLoaded for shareGiftAchievement. It uses the same shareCaptured
    // flag and writes share_fb.png.
    private fun onShareFbBitmapReady() {
        if (shareCaptured) return
        shareCaptured = true
        shareBmp = ViewUtils.viewToBitmap(shareView)
        shareImage(shareBmp, "share_fb")
    }

    // Wires the adapter, a vertical LinearLayoutManager and two refresh triggers (swipe and
    // btRefresh), both of which call loadGiftsAndShow. The no-data text depends on presentType: 1
    // shows the gift text, and any other value shows the effect text.
    private fun initViews() {
        adapterGift = GiftAssetAdapter(this@UserPresentFragment)
        val recyclerView = ViewUtils.findRecyclerView(view, R.id.rv_present)
        recyclerView.adapter = adapterGift
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        ViewUtils.findSwipeRefreshLayout(view, R.id.srf_user_present).isRefreshing = false
        ViewUtils.findSwipeRefreshLayout(view, R.id.srf_user_present).setOnRefreshListener { loadGiftsAndShow() }

        ViewUtils.findView(view, R.id.btRefresh).setOnClickListener { loadGiftsAndShow() }
        if (presentType == 1) {
            val tvGiftDesc = ViewUtils.findTextView(view, R.id.tv_no_data)
            tvGiftDesc.text = getString(R.string.no_data_gift)
        } else {
            val tvGiftDesc = ViewUtils.findTextView(view, R.id.tv_no_data)
            tvGiftDesc.text = getString(R.string.asset_no_effect)
        }
    }

    // Writes the bitmap to <externalCacheDir>/<text>.png, deleting an older file of that name
    // first. PNG is lossless, so the quality value of 100 has no effect. The file is then shared
    // through a FileProvider content URI.
    private fun shareImage(mBitmap: Bitmap, text: String) {
        try {
            val path: File = File(requireContext().externalCacheDir, "$text.png")
            if (path.exists()) path.delete()
            val fOut = FileOutputStream(path)
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
            fOut.flush()
            fOut.close()
            // Makes the file readable by everyone, not only the owner, before its URI is handed to
            // another app.
            path.setReadable(true, false)

            val shareIntent = Intent(Intent.ACTION_SEND)
            // The authority passed is the application package name, so it has to match the
            // authority of a FileProvider declared for this app, or getUriForFile throws and the
            // share is skipped.
            val photoURI: Uri = FileProvider.getUriForFile(
                requireContext(), BaseApplication.getInstance().packageName, path
            )
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
            shareIntent.type = "image/png"
            startActivity(shareIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        hideLoading()
    }

    // Result of the action sheet from showRewardSheet, where profile is the RewardConfig passed to
    // the sheet. Index 1 opens ExchangeDiamondActivity through onExchange, and every other index
    // opens DorvoTorActivity.
    private fun onDonationOption(pro: Any?, index: Int, profile: Any?) {
        if (index == 1) {
            onExchange(profile as RewardConfig)
        } else {
            // The donation is handed over through DorvoTorActivity.setDonation, not through
            // the Intent.
            DorvoTorActivity.setDonation(profile as RewardConfig)
            startActivity(Intent(requireContext(), DorvoTorActivity::class.java))
        }
    }

    // Sends the reward to the server with a loading indicator. Only response ApiPaths.stateActive
    // counts as success: it refreshes the rows, posts event 115, shows a toast (data when it is a
    // String, otherwise the generic success text), runs subType follow-ups and refreshes the user
    // info. Any other response code is shown as an error toast.
    fun sendDonation(donation: RewardConfig) {
        showLoading()
        ServerApi2.sendPresent(
            requireActivity(),
            donation,
            object : ServerApi2.ResultCallback {
                override fun onSuccess(response: Int, data: Any?) {
                    hideLoading()
                    when (response) {
                        ApiPaths.stateActive -> {
                            adapterGift.notifyDataSetChanged()
                            EventBus.getDefault()
                                .post(ValueHolder(115, null))

                            var message =
                                getString(R.string.success)
                            if (data is String) message = data
                            ToastHelper.showSuccessToast(
                                requireActivity(),
                                message
                            )

                            // subType 11 opens a friend picker that receives 100 through configure
                            // and opens the profile it returns. subType 10 opens
                            // CreateCMHActivity. Other subtypes have no follow-up screen here.
                            when {
                                (donation.subType == 11) -> {
                                    val fhf = FriendFinderFragment()
                                    fhf.configure(100) { profiles ->
                                        onExchangeResultFriends(profiles)
                                    }
                                    showFragment(fhf, true)
                                }
                                (donation.subType == 10) -> {
                                    requireActivity().startActivity(Intent(requireActivity(), CreateCMHActivity::class.java))
                                }
                            }
                            // subType 14, the card handled by showUseCardDialog, additionally
                            // posts event 122 on the EventBus.
                            if (donation.subType == 14) {
                                EventBus.getDefault()
                                    .post(ValueHolder(122, null))

                            }
                            reloadAfterSuccess()
                        }
                        else -> {
                            ToastHelper.showErrorToast(
                                requireActivity(),
                                data as String
                            )
                        }
                    }
                }

                override fun onError(code: Int, error: String?) {
                    hideLoading()
                    ToastHelper.showErrorToast(
                        requireActivity(),
                        error
                    )
                }
            }
        )
    }

    // Opens the first profile returned by the friend picker. Vector.firstElement throws
    // NoSuchElementException when the Vector is empty, so this expects at least one profile.
    private fun onExchangeResultFriends(profiles: Vector<*>) {
        ActivityFragmentCarrier.openProfile(requireActivity(), profiles.firstElement() as UserProfile, true)
    }

    // Despite its name, this opens the gift's formattedUrl in a WebViewFragment. A null or empty
    // URL does nothing, and a gift with type5 == 2 gets a fixed badge title instead of openTitle.
    override fun onShareGift(present: ShopItem2) {
        if (NetworkUtils.isNetworkAvailable(requireActivity())) {
            val theUrl: String? = present.formattedUrl
            if (theUrl != null && theUrl.isNotEmpty()) {
                var naviTitle: String? = present.openTitle
                if (present.type5 == 2) {
                    naviTitle = requireActivity().resources.getString(R.string.mykara_badge)
                }
                ActivityFragmentCarrier.openFragment(
                    requireActivity(), WebViewFragment.newInstanceWithTitle(
                        theUrl,
                        naviTitle
                    )
                )
            }
        } else {
            ToastHelper.showErrorToast(
                requireActivity(),
                getString(R.string.message_network_error)
            )
        }
    }

    // Confirm flow for a subType 14 card, comparing the card's hvType with the user's
    // subscription. Users who are not VIP, or whose subscriptedType is below 2000, get an
    // information dialog with a Use button. Otherwise a warning is shown, and its Use button is
    // left out only when the user is subscribed to a different type. For example, a subscribed
    // user with subscriptedType 2001 and a card with hvType 2002 sees the change-required text and
    // can only close the dialog.
    fun showUseCardDialog(donation: RewardConfig) {
        val value = donation.hvType
        val profileCurrent = AppConfig.getCurrentProfile().user
        val levelString = UserProfile.formatLevel(value)
        var isOK = false
        val builder = AlertDialog.Builder(requireContext())

        if (!profileCurrent.isVip || profileCurrent.subscriptedType < 2000) {
            val mess = String.format(
                getString(R.string.hv_use_card_as_not_member),
                levelString,
                donation.buffDays
            )
            builder.setTitle(R.string.information)
            builder.setMessage(mess)
            builder.setPositiveButton(R.string.use) { dialog, which ->
                onUseAsNonMemberConfirm(
                    donation,
                    dialog,
                    which
                )
            }
            builder.setNegativeButton(R.string.cancel, null)
            builder.show()
            return
        }

        val mess: String
        val levelSubscripted = profileCurrent.memberTitle
        // Subscribed users may only use a card of their own type. Users who are not subscribed may
        // use any card, with different wording when the types differ.
        if (profileCurrent.isSubscripted) {
            if (profileCurrent.subscriptedType != value) {
                mess = String.format(
                    getString(R.string.hv_use_card_hv_required_change),
                    levelSubscripted,
                    levelString,
                    donation.buffDays
                )
            } else {
                mess = String.format(
                    getString(R.string.hv_use_card),
                    levelSubscripted,
                    donation.buffDays
                )
                isOK = true
            }
        } else {
            mess = if (profileCurrent.subscriptedType == value) {
                String.format(
                    getString(R.string.hv_use_card),
                    levelSubscripted,
                    donation.buffDays
                )
            } else {
                String.format(
                    getString(R.string.hv_use_card_diff),
                    levelSubscripted,
                    levelSubscripted,
                    levelString,
                    donation.buffDays
                )
            }
            isOK = true
        }

        builder.setTitle(R.string.warning)
        builder.setMessage(mess)
        builder.setNegativeButton(R.string.close, null)
        if (isOK) {
            builder.setPositiveButton(R.string.use) { dialog, which ->
                onUseConfirm(
                    donation,
                    dialog,
                    which
                )
            }
        }
        builder.show()
    }

    // Checks connectivity before calling the server. Type 9 goes to useRoomExpBuff and any other
    // type to useRoomBuff. times and hasHour only shape the success message in the result
    // callbacks.
    fun sendRoomGift(donation: RewardConfig, times: Float, hasHour: Boolean) {
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            ToastHelper.showErrorToast(
                requireActivity(),
                getString(R.string.internet_offline)
            )
            return
        }
        if (donation.type == 9) {
            showLoading()
            ServerApi2.useRoomExpBuff(requireActivity(), donation) { response, error ->
                onBuyExpResult(donation, hasHour, times, response, error)
            }
        } else {
            showLoading()
            ServerApi2.useRoomBuff(requireActivity(), donation) { response, error ->
                onBuyResult(donation, hasHour, times, response, error)
            }
        }
    }

    // Same offline check as sendRoomGift, then always useUserExpBuff, with onUserBuyResult as the
    // callback.
    fun sendUserGift(donation: RewardConfig, times: Float, hasHour: Boolean) {
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            ToastHelper.showErrorToast(
                requireActivity(),
                getString(R.string.internet_offline)
            )
            return
        }
        showLoading()
        ServerApi2.useUserExpBuff(requireActivity(), donation) { response, error ->
            onUserBuyResult(donation, hasHour, times, response, error)
        }
    }

    // A room buff requires a room. With no myRoom, showNeedGenreDialog shows the need-room
    // message. A room whose state is 2 or more gets the expired dialog, and nothing is sent in
    // either case.
    override fun onUseGift(donation: RewardConfig) {
        if (!(AppConfig.getCurrentProfile().user.myRoom != null)) {
            showNeedGenreDialog()
            return
        }
        if (
            (AppConfig.getCurrentProfile().user.myRoom != null)
            && AppConfig.getCurrentProfile().user.myRoom.state >= 2
        ) {
            showRoomExpiredDialog()
            return
        }
        val hasHour = BooleanArray(1)
        val times = FloatArray(1)
        val builder = AlertDialog.Builder(requireContext())

        var aMessage: String
        val hasHours = donation.buffHours
        val locale = Locale.US
        aMessage = String.format(
            locale, getString(R.string.mess_buff_your_rooom),
            donation.name, donation.buffFactor, donation.buffDays,
            donation.buffDays, donation.buffFactor
        )
        hasHour[0] = false
        times[0] = donation.buffDays.toFloat()
        // Any buff shorter than 24 hours uses the hour wording and sends the hours as times. The
        // type 9 block below overrides the message with the exp strings and applies the same check
        // again, e.g. type 9 with buffHours 12 ends with times 12.0, hasHour true and
        // mess_buff_your_rooom_exp_hour.
        if (hasHours < 24) {
            hasHour[0] = true
            times[0] = hasHours
            aMessage = String.format(
                locale, getString(R.string.mess_buff_your_rooom_hour),
                donation.name, donation.buffFactor, donation.buffHours,
                donation.buffHours, donation.buffFactor
            )
        }
        // kind 9: room experience buff
        if (donation.type == 9) {
            aMessage = String.format(
                locale, getString(R.string.mess_buff_your_rooom_exp),
                donation.name, donation.buffFactor, donation.buffDays,
                donation.buffDays, donation.buffFactor
            )
            if (hasHours < 24) {
                hasHour[0] = true
                times[0] = hasHours
                aMessage = String.format(
                    locale, getString(R.string.mess_buff_your_rooom_exp_hour),
                    donation.name, donation.buffFactor, donation.buffHours,
                    donation.buffHours, donation.buffFactor
                )
            }
        }
        builder.setMessage(aMessage)
        builder.setNegativeButton(R.string.cancel2, null)
        builder.setPositiveButton(R.string.ok) { dialog, which ->
            sendRoomGift(donation, times[0], hasHour[0])
        }
        builder.create().show()
    }

    override fun onExchange(item: RewardConfig) {
        ExchangeDiamondActivity.start(requireActivity(), item)
    }

    // The whole Vector is passed on unchanged to LuckyGiftsActivity.
    override fun onBulkPurchase(donations: Vector<RewardConfig>) {
        LuckyGiftsActivity.start(requireActivity(), donations)
    }

    // subType 14 goes through the card dialog. Every other reward is sent straight away, with no
    // confirmation.
    override fun onGiftClaim(donation: RewardConfig) {
        if (donation.subType == 14) {
            showUseCardDialog(donation)
        } else {
            sendDonation(donation)
        }
    }

    // Sends the chosen effect with the current user to ServerApi2.loadAsset. position is not
    // passed on, and the status callback is routed to onExchangeResult.
    override fun onEffectChosen(effect: Effect, position: Int) {
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            ToastHelper.showErrorToast(
                requireActivity(),
                getString(R.string.internet_offline)
            )
            return
        }
        showLoading()
        ServerApi2.loadAsset(
            requireActivity(),
            effect,
            AppConfig.getCurrentProfile().user,
            object : ServerApi2.StatusCallback3 {
                override fun onStatus(requestCode: Int, result: String?) {
                    onExchangeResult(requestCode, result)
                }
            }
        )
    }
    // A null message means success. Any non-null message is shown as an error toast, and the list
    // is not reloaded.
    private fun onExchangeResult(flag: Int, message: String?) {
        hideLoading()
        if (message != null) {
            ToastHelper.showErrorToast(
                requireActivity(),
                message
            )
        } else {
            ToastHelper.showSuccessToast(
                requireActivity(),
                getString(R.string.message_succeed)
            )
            adapterGift.notifyDataSetChanged()
            reloadAfterSuccess()
        }
    }

    // Refreshes the user info, then reloads the list. The callback ignores both the model and the
    // error, so the list reloads even when the refresh fails.
    fun reloadAfterSuccess() {
        ServerApi2.refreshUserInfo(requireActivity(),
            AppConfig.getCurrentProfile().user,
            object : ServerApi2.ItemListCallback3 {
                override fun onItemList(items: BaseModel?, error: String?) {
                    onExchangeRefresh()
                }
            }
        )
    }

    private fun onExchangeRefresh() {
        loadGiftsAndShow()
    }

    // Two-entry action sheet (diamond exchange, lucky rotator). It carries the donation and this
    // fragment, and its callback goes to onDonationOption with the tapped index.
    fun showRewardSheet(donation: RewardConfig) {
        val sheet =
            ActionSheetFragment.newInstance(intArrayOf(
                R.drawable.section_sheet_exdiamond,
                R.drawable.section_sheet_rotation),
                arrayOf(getString(R.string.diamond_exchange),
                    getString(R.string.lucky_rotator)),
                donation,
                this,
                object : ResultCallback {
                    override fun onResult(
                        pro: Any?, i: Int, profile: Any?
                    ) {
                        onDonationOption(pro, i, profile)
                    }
                }
            )
        // fragmentManager must be non-null here, or the !! throws.
        sheet.show(fragmentManager!!, "")
    }


    // Builds the share image for a gift. The gift's image is loaded as the background, and
    // loadAvatarAndShare runs whether that load succeeds or fails. A gift with no image gets an
    // error toast and nothing is shared.
    override fun onRemoveGift(present: ShopItem2) {
        // The share view is inflated without a parent, so its size is set explicitly to 380 dp
        // square. It is attached to ln_test_share so it is laid out before
        // ViewUtils.viewToBitmap captures it.
        testShare = ViewUtils.findView(view, R.id.ln_test_share) as LinearLayout
        val lInflater: LayoutInflater =
            LayoutInflater.from(activity)
        shareView =
            lInflater.inflate(
                R.layout.share_event_rank_view,
                null
            )
        val lipl: ViewGroup.LayoutParams =
            ViewGroup.LayoutParams(
                ViewUtils.dpToPx(380),
                ViewUtils.dpToPx(380)
            )
        shareView.layoutParams = lipl
        val imgBackground =
            shareView.findViewById<View>(R.id.img_bg) as ImageView
        avatarImage = shareView.findViewById(R.id.imgAvatar)!!
        tvUserName = shareView.findViewById<View>(R.id.tv_user_name) as TextView
        tvJoinMykara = shareView.findViewById<View>(R.id.tv_join_mykara) as TextView
        val giftDomainUrl: String? = present.image
        if (giftDomainUrl != null) {
            Glide.with(BaseApplication.getInstance())
                .load(giftDomainUrl)
                .placeholder(null as Drawable?)
                .apply(RequestOptions().dontAnimate())
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        p: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadAvatarAndShare()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadAvatarAndShare()
                        return false
                    }
                })
                .into(imgBackground)
            // Name and colour are set right away, before the Glide callbacks run, so they are in
            // place when the capture happens after the delay.
            tvUserName.setText(AppConfig.getCurrentProfile().user.username)

            // VIP users get the text colour from the theme's actionbar attribute. Others get a
            // fixed colour resource.
            if (AppConfig.getCurrentProfile().isVipUser) {
                val typedValue = TypedValue()
                val theme = requireActivity().theme
                theme.resolveAttribute(R.attr.actionbar, typedValue, true)
                val colorRes = typedValue.resourceId
                val colorStatusBar: Int = ContextCompat.getColor(requireActivity(), colorRes)
                tvUserName.setTextColor(colorStatusBar)
            } else {
                tvUserName.setTextColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.kTableViewLabelColor))
            }

            tvJoinMykara.text =
                (resources.getString(R.string.join_become_star) + " "
                        + AppConfig.getCurrentProfile().user.username)
            // Removes any earlier share view so that ln_test_share holds only the current one.
            testShare.removeAllViews()
            testShare.addView(shareView)
        } else {
            ToastHelper.showErrorToast(
                requireActivity(),
                getString(R.string.message_error_while_processing)
            )
        }
    }

    // Listener passed to FeedCache.loadFeed in loadGiftsAndShow. Both outcomes are ignored, so the
    // result of that feed load never affects this screen.
    class DefaultCallback : FeedCache.FeedListener {
        override fun onLoaded() {}
        override fun onFailed() {}
    }

    // Returns at once while a load is in progress. When online, it hides the offline view and
    // loads by presentType. When offline, it shows the offline view only if there are no rows yet,
    // and otherwise keeps the current list and shows a network error.
    private fun loadGiftsAndShow() {
        if (isLoading) return
        val flagInternet: Boolean = NetworkUtils.isConnected(requireContext())
        if (flagInternet) {
            ViewUtils.findView(view, R.id.view_offline).visibility =
                View.GONE
            ViewUtils.findView(view, R.id.srf_user_present).visibility = View.VISIBLE

            val swipeRefreshLayout: SwipeRefreshLayout =
                ViewUtils.findSwipeRefreshLayout(view, R.id.srf_user_present)
            val recyclerView: RecyclerView = ViewUtils.findRecyclerView(view, R.id.rv_present)
            val viewNoData: View = ViewUtils.findView(view, R.id.view_no_data)
            if (presentType == 1) {
                // During a pull-to-refresh the swipe spinner already shows progress, so the
                // separate loading indicator is shown only when the user did not pull.
                if (!swipeRefreshLayout.isRefreshing) {
                    showLoading()
                }
                isLoading = true
                ServerApi2.loadGiftList(
                    requireActivity(),
                    object : ServerApi2.ItemListCallback<RewardConfig> {
                        // Releases the isLoading guard first. With a non-empty list it rebuilds
                        // items as one LevelState(1) header plus one LevelState(2) per reward,
                        // e.g. 3 rewards give 4 rows, and replaces donations. An empty list clears
                        // neither items nor donations, and only switches to the no-data view.
                        override fun onResult(rewardConfigs: ArrayList<RewardConfig>, error: String?) {
                            setLoading(false)
                            hideLoading()
                            if (error == null) {
                                if (rewardConfigs.size > 0) {
                                    try {
                                        recyclerView.visibility = View.VISIBLE
                                        viewNoData.visibility = View.GONE

                                        try {
                                        donations.clear()
                                        donations.addAll(rewardConfigs)
                                        items.clear()
                                        } catch(others: Throwable) {}

                                        val main = LevelState(1)
                                        items.add(main)
                                    } catch (or: Throwable) {
                                        or.printStackTrace()
                                    }
                                    for (reward in rewardConfigs) {
                                        try {
                                            val child =
                                                LevelState(2)
                                            child.gift = reward
                                            items.add(child)
                                        } catch (f: Throwable) {
                                            f.printStackTrace()
                                        }
                                    }
                                } else {
                                try {
                                    recyclerView.visibility = View.GONE
                                    viewNoData.visibility = View.VISIBLE
                                } catch (others: Throwable) {}
                                }

                                // Runs for both the non-empty and the empty result, handing
                                // adapterGift the items list as it stands after that branch.
                                try {
                                    adapterGift.setItems(items)
                                } catch (ie: Throwable) {
                                    ie.printStackTrace()
                                }
                            } else {
                                ToastHelper.showErrorToast(
                                    requireActivity(),
                                    error
                                )
                            }

                            try {
                                swipeRefreshLayout.isRefreshing = false
                            } catch (error: Throwable) {
                                error.printStackTrace()
                            }
                        }
                    }
                )
                // Runs alongside the gift request, and its result is discarded by DefaultCallback.
                // Any exception it throws is only printed.
                try {
                    FeedCache.getInstance().loadFeed(
                        requireActivity(), null,
                        false,
                        DefaultCallback()
                    )
                } catch (error: Throwable) {
                    error.printStackTrace()
                }
            } else if (presentType == 2) {
                isLoading = true
                if (!swipeRefreshLayout.isRefreshing) {
                    showLoading()
                }
                ServerApi2.requestEffects(
                    requireActivity(),
                    object : ServerApi2.ResultCallback {
                        // data must be a SafeJsonObject. Every String key whose value is an
                        // ArrayList is scanned and the Subscription2 entries are filtered. For
                        // example, [non-default state 1, non-default state 2] under one key and
                        // [default state 6] under another keep only the first entry.
                        override fun onSuccess(response: Int, data: Any) {
                            setLoading(false)
                            items.clear()
                            val assetsNoDefault: ArrayList<Subscription2> =
                                ArrayList<Subscription2>()
                            val holder: SafeJsonObject =
                                data as SafeJsonObject
                            val keys: Iterator<*> = holder.keys()
                            while (keys.hasNext()) {
                                val k: Any? = keys.next()
                                if ((k == null)
                                    || (k !is String)
                                ) continue
                                val obj: Any? = holder.readValue(k)
                                if (obj is ArrayList<*>) {
                                    val assets: ArrayList<*> =
                                        obj
                                    for (j in assets.indices) {
                                        val o: Any? = assets[j]
                                        // Only non-default Subscription2 entries whose
                                        // state is 1 (owned, as EffectDetailView reads it) or 6
                                        // are listed. Anything else in the arrays is ignored.
                                        if (o !is Subscription2) continue
                                        if (!o.isDefault) {
                                            val state = o.state
                                            if ((state == 1)
                                                || (state == 6)
                                            ) assetsNoDefault.add(o)
                                        }
                                    }
                                }
                            }
                            // items was cleared above, so with no matching assets the rows stay
                            // empty and only the no-data view is shown.
                            if (assetsNoDefault.size > 0) {
                                recyclerView.visibility = View.VISIBLE
                                viewNoData.visibility = View.GONE
                                addItems(assetsNoDefault)
                            } else {
                                recyclerView.visibility = View.GONE
                                viewNoData.visibility = View.VISIBLE
                            }
                            swipeRefreshLayout.isRefreshing = false
                            hideLoading()
                        }

                        override fun onError(response: Int, error: String) {
                            setLoading(false)
                            swipeRefreshLayout.isRefreshing = false
                            ToastHelper.showErrorToast(
                                requireActivity(),
                                error
                            )
                            hideLoading()
                        }
                    }
                )
            }
        }
        else {
            if (items.size == 0) {
                ViewUtils.findView(view, R.id.view_offline).visibility =
                    View.VISIBLE
                ViewUtils.findView(view, R.id.srf_user_present).visibility = View.GONE
            } else {
                showErrorMessage(getString(R.string.message_network_error))
            }
        }
    }

    // The parameter shadows the field, and this.items is the shared row list. It adds one
    // LevelState(3) header, then one LevelState(4) per asset, e.g. 2 assets give 3 rows. setItems
    // is called after each add with the same list, so the adapter ends with every row.
    private fun addItems(items: ArrayList<Subscription2>) {
        if (items.size > 0) {
            val main = LevelState(3)
            this.items.add(main)
        }
        for (asset in items) {
            val child = LevelState(4)
            child.reward = asset
            this.items.add(child)
            adapterGift.setItems(this.items)
        }
    }

    // Called from the load callbacks to release the guard that loadGiftsAndShow sets.
    fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    // Shares an achievement card built from donations. It needs a previous non-empty gift load,
    // and otherwise shows no_gift_to_share. The card shows the picked gifts in a grid, the user
    // name, diamond and bean totals and the avatar, then is captured by onShareFbBitmapReady.
    fun shareGiftAchievement() {
        val profile: UserProfile =
            AppConfig.getCurrentProfile().user
        val donates: ArrayList<RewardConfig> =
            ArrayList<RewardConfig>()

        if (donations.size > 0) {
            for (d in donations) {
                // The check runs before adding, so at most 10 gifts are kept in list order. With
                // 15 qualifying gifts, the first 10 are kept. A gift qualifies when exDiamonds or
                // exBeans is positive or point is 0 or more.
                if (donates.size >= 10) {
                    break
                }
                val donate = d
                if (donate.exDiamonds > 0 || donate.exBeans > 0 || donate.point >= 0) {
                    donates.add(donate)
                }
            }
            testShare = ViewUtils.findView(view, R.id.ln_test_share) as LinearLayout
            val lInflater: LayoutInflater =
                LayoutInflater.from(requireActivity())
            shareView =
                lInflater.inflate(
                    R.layout.share_asset_view,
                    null
                )
            val lipl: ViewGroup.LayoutParams =
                ViewGroup.LayoutParams(
                    ViewUtils.dpToPx(440),
                    ViewUtils.dpToPx(440)
                )
            shareView.layoutParams = lipl
            val sharedGiftedGridView: TwoWayGridView =
                shareView.findViewById<View>(R.id.share_gifted_gridview) as TwoWayGridView
            sharedGiftedGridView.adapter =
                GiftAdapter(requireActivity(), donates)

            val view_achieve: TextView =
                shareView.findViewById<View>(R.id.tv_achieve) as TextView
            view_achieve.text =
                (resources.getString(R.string.achieve_of)
                        + " " + profile.username)
            val view_join: TextView =
                shareView.findViewById<View>(R.id.tv_join_mykara) as TextView
            view_join.text =
                (resources.getString(R.string.join_become_star)
                        + " " + profile.username)
            val view_diamond: TextView =
                shareView.findViewById<View>(R.id.tv_diamond_number) as TextView
            val view_bean: TextView =
                shareView.findViewById<View>(R.id.tv_bean_number) as TextView
            view_diamond.text = AppConfig.formatDouble(profile.diamonds)
            view_bean.text = AppConfig.formatDouble(profile.beans.toDouble())

            // Draw avatar.
            val attrs: IntArray = intArrayOf(R.attr.ava_default)
            val ta: TypedArray = requireActivity()
                .obtainStyledAttributes(attrs)
            val idx: Int = 0
            val ava_default: Drawable? = ta.getDrawable(idx)
            ta.recycle()
            // Reset before the Glide request so that whichever delayed callback runs first can
            // capture. The avatar request skips the memory cache and uses ava_default as both
            // placeholder and error image.
            shareCaptured = false
            val imgAvatar: AvatarImage = shareView.findViewById(R.id.imgAvatar)!!
            Glide.with(
                BaseApplication.getInstance()
            )
                .load(profile.avatar)
                .apply(RequestOptions()
                    .circleCrop()
                    .dontAnimate()
                    .placeholder(ava_default)
                    .error(ava_default)
                    .signature(ObjectKey(profile.avatarVersion
                    ))
                    .skipMemoryCache(true))
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        p: GlideException?, model: Any?, target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        val delayMillis: Long = 1000
                        Handler().postDelayed({ onShareFbBitmapReady() }, delayMillis)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable, model: Any, target: Target<Drawable>,
                        dataSource: DataSource, isFirstResource: Boolean
                    ): Boolean {
                        val delayMillis: Long = 200
                        Handler().postDelayed({
                            Log.d("UserGiftFragment", "run: Image loaded")
                            onShareFbBitmapReady()
                        }, delayMillis)
                        return false
                    }
                })
                .into(imgAvatar.avatarImageView)
            imgAvatar.setMsAccount(profile)
            imgAvatar.loadAvatar()
            testShare.removeAllViews()
            testShare.addView(shareView)
            // Like loadAvatarAndShare, this fixed post runs in addition to the listener's post, so
            // onShareFbBitmapReady can be called more than once, but only the first call shares.
            val delayMillis: Long = 1000
            Handler().postDelayed({ onShareFbBitmapReady() }, delayMillis)
        } else {
            showErrorMessage(getString(R.string.no_gift_to_share))
        }
    }

    // Rewards with a positive hvType get the two-option sheet. Others go straight to
    // DorvoTorActivity, which receives the donation through its static setDonation and not through
    // the Intent.
    override fun onDorvoTor(donation: RewardConfig) {
        if (donation.hvType > 0) {
            showRewardSheet(donation)
        } else {
            DorvoTorActivity.setDonation(donation)
            val intent = Intent(requireContext(), DorvoTorActivity::class.java)
            startActivity(intent)
        }
    }

    // Shows the need-room message. Its positive button leads to openCreateRoom through
    // onNeedRoomConfirm, and cancel does nothing.
    fun showNeedGenreDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.warning)
        builder.setMessage(R.string.mess_need_room_to_use_gift)
        builder.setNegativeButton(R.string.cancel2, null)
        builder.setPositiveButton(R.string.mess_need_room_to_use_gift_button) { dialog, which ->
            onNeedRoomConfirm(dialog, which)
        }
        builder.create().show()
    }

    private fun onNeedRoomConfirm(di: DialogInterface, which: Int) {
        openCreateRoom()
    }

    // The message is filled with the integer under "RenewalRoom" in the live-room config. Renew
    // goes through onRenewConfirm to pushRenewRoom.
    fun showRoomExpiredDialog() {
        val builder = AlertDialog.Builder(requireContext())
        val mess = String.format(
            getString(R.string.liveroom_expired_alert_mess),
            AppConfig.getLiveRoomConfig().readInt("RenewalRoom")
        )
        builder.setTitle(R.string.warning)
        builder.setMessage(mess)
        builder.setNegativeButton(R.string.cancel2, null)
        builder.setPositiveButton(R.string.renew) { dialog, which ->
            onRenewConfirm(dialog, which)
        }
        builder.create().show()
    }

    companion object
}
