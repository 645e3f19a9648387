/*
 * Runs a small info strip in a live room screen that rotates through eight modes, and builds a
 * detail dialog on request. initialize binds the views and draws the first state; after that,
 * refreshIfDue is expected to be polled, and every 5 seconds it calls advanceMode and then
 * updateDisplay. advanceMode skips any mode whose room or user data is missing. bindUser and
 * applyEventPoints fill currentUser, whose event figures feed the last mode and the user section
 * of the dialog. updateUserInfo shows the singer or host with a follow button, and updateModInfo
 * shows the moderator row. initialize must run before any other method, because every view and the
 * controller are lateinit.
 */
package app.liveroom.ui

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.TextView.BufferType
import app.avatar2.AvatarBinder
import app.json.SafeJsonObject
import app.liveroom.RoomController
import app.model2.Event
import app.model2.FeedCache
import app.model2.ServerApi2
import app.model2.UserProfile
import v9.AppConfig
import app.util.ThemeHelper
import app.util2.AppHelper
import com.tortefen.mykara.R
import java.util.Locale
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.Glide

class RoomInfoView {
    /**
     * Mode constants are set to 0..7 in init. Their ascending order is the rotation order, and
     * advanceMode relies on MODE_USER being the highest value so it can wrap back to MODE_ID.
     */
    private val MODE_ID: Int
    private val MODE_HOST: Int
    private val MODE_SINGER: Int
    private val MODE_POINT: Int
    private val MODE_LUCKY: Int
    private val MODE_EXPS: Int
    private val MODE_GIFT: Int
    private val MODE_USER: Int

    init {
        MODE_ID = 0; MODE_HOST = 1;MODE_SINGER = 2; MODE_POINT = 3
        MODE_LUCKY = 4; MODE_EXPS = 5;MODE_GIFT = 6; MODE_USER = 7
    }

    /**
     * Time in milliseconds of the last mode change. initialize sets it, so the first rotation
     * comes at least 5 seconds after setup.
     */
    private var lastUpdateTime = 0L
    /**
     * Index of the mode the strip currently shows. Only advanceMode changes it, and updateDisplay
     * reads it.
     */
    private var currentMode = 0
    lateinit var liveroom: RoomController
    lateinit var view: View
    lateinit var avatarFrame: View
    /**
     * True only when bindUser was given a profile that is not the viewer's own avatar. It gates
     * MODE_USER, the user section of the dialog and the now-singing line.
     */
    private var isInteractive = false
    private var isFollowed = false

    lateinit var currentUser: UserProfile

    var onUserSelected: ((UserProfile) -> Unit)? = null
    var onModSelected: ((UserProfile) -> Unit)? = null

    lateinit var context: Context
    lateinit var imgQuatang: ImageView
    lateinit var imgYeuthich: ImageView
    lateinit var imgKinhnghiem: ImageView
    lateinit var roomPointAvatar: ImageView
    lateinit var tvRoomPoint: TextView

    /**
     * The open dialog is kept here so the dialog's back button can dismiss it and clear the
     * reference.
     */
    private var dialog: AlertDialog? = null

    /*
        ================== BEGIN INIT =======================
    */
    fun initialize(context: Context, view: View, liveroom: RoomController) {
        // Keeps the controller and context that every later method reads.
        this.liveroom = liveroom
        liveroom.room
        this.view = view
        this.context = context
        // Setup info button
        val info = view.findViewById<View>(R.id.room_info_point)
        info.setOnClickListener { showRoomInfoDialog() }

        // SETUP CÃC VIEW
        this.avatarFrame = view.findViewById<View>(R.id.room_title)
        // The casts assume the layout holds these ids as the given widget types; a missing id or a
        // different widget type throws here.
        this.tvRoomPoint = view.findViewById<View>(R.id.tv_room_point) as TextView
        this.imgQuatang = view.findViewById<View>(R.id.img_quatang) as ImageView
        this.imgYeuthich = view.findViewById<View>(R.id.img_yeuthich) as ImageView
        this.imgKinhnghiem = view.findViewById<View>(R.id.img_kinhnghiem) as ImageView
        this.roomPointAvatar = view.findViewById<View>(R.id.room_point_avatar) as ImageView

        // Display default room info
        lastUpdateTime = System.currentTimeMillis()
        // The data argument is not used by updateUserInfo, which also calls updateDisplay, so the
        // strip starts in MODE_ID showing the room id.
        updateUserInfo(null)
    }

    /**
     * Moves to the next enabled mode and returns it. After the increment, the checks run in
     * ascending order, and each disabled mode increments again, so one call can skip several
     * modes. For example, from MODE_POINT (3) it goes to 4; with factorExPoint 1.0 it goes to 5;
     * with totalFactor 1 it goes to 6; with eventId 0 it goes to 7; and with no qualifying user it
     * lands on MODE_ID.
     */
    fun advanceMode(): Int {
        currentMode++
        if (currentMode > MODE_USER) currentMode = MODE_ID

        try {
            // If mode disabled, advance to next mode
            if (currentMode == MODE_ID) return MODE_ID
            if (currentMode == MODE_HOST) return MODE_HOST
            // With no current turn or song, the mode drops to MODE_POINT, which is always enabled,
            // so the skip stops there.
            if (currentMode == MODE_SINGER) {
                // Check singer
                if (liveroom.currentTurn == null || liveroom.currentTurn.song == null) currentMode++ else return currentMode
            }
            if (currentMode == MODE_POINT) return currentMode
            if (currentMode == MODE_LUCKY) {
                if (liveroom.room.factorExPoint > 1f) return currentMode else currentMode++
            }
            if (currentMode == MODE_EXPS) {
                if (liveroom.room.totalFactor > 1) return currentMode else currentMode++
            }
            if (currentMode == MODE_GIFT) {
                val room = liveroom.room
                if (room.eventId > 0 && room.eventState != null) return currentMode else currentMode++
            }
            if (currentMode == MODE_USER) {
                // MODE_USER is the last mode, so when it is disabled the mode wraps to MODE_ID
                // instead of incrementing.
                if (isInteractive && currentUser.eventId > 0 && currentUser.linkedPartner != null) return currentMode else currentMode =
                    MODE_ID
            }
        } catch (e: Throwable) {
            // If a check throws, the exception is printed and the mode reached so far is returned
            // unchanged.
            e.printStackTrace()
        }

        return currentMode
    }

    fun updateUserInfo(data: SafeJsonObject?) {
        // Show user information

        val userInRoom = view.findViewById<View>(R.id.user_in_room) as TextView
        // The member list is counted plus one for the local user.
        userInRoom.text = "" + (liveroom.members.size + 1) // Plus me
        // Redraws the strip in the current mode before the host section is filled.
        updateDisplay()

        // Update room information
        val usernameView = view.findViewById<View>(R.id.host_username) as TextView
        val userRole = view.findViewById<View>(R.id.user_role) as TextView
        userRole.visibility = View.VISIBLE
        var user: UserProfile
        // While a turn is running, the singer is shown with the singer label; otherwise the room's
        // host is shown with the master label.
        if (liveroom.currentTurn != null) {
            // Display username and role for singer
            user = liveroom.currentTurn.user
            usernameView.text = user.username
            userRole.text = view.context.getString(R.string.room_singer)
        } else {
            // Display username and role for master
            user = liveroom.room.getHostUser()
            usernameView.text = user.username
            userRole.text = view.context.getString(R.string.room_master)
        }

        // Setup avatar frame
        val ad = AvatarBinder.setupAvatarFrame(view.context, user, avatarFrame)
        // The frame animation, when setupAvatarFrame returns one, is made to loop forever.
        ad?.repeatCount = ValueAnimator.INFINITE
        // The click handler captures the user shown at this call, so it keeps pointing at that
        // user until the next updateUserInfo.
        avatarFrame.setOnClickListener { onModSelected?.invoke(user) }

        // Setup follow button
        val followButton = view.findViewById<View>(R.id.btn_follow)
        // The follow button is hidden when the shown user is the viewer or is already followed.
        if (AppConfig.getCurrentProfile().isCurrentUser(user) ||
            AppConfig.getCurrentProfile().isFollowing(user)
        ) {
            followButton.visibility = View.GONE
        } else {
            followButton.visibility = View.VISIBLE
            followButton.setOnClickListener { onUserSelected?.invoke(user) }
        }
    }

    /**
     * Refresh the room info if time since last refresh >= 5s
     */
    fun refreshIfDue() {
        // Returns quietly when called before initialize, since every later step reads liveroom and
        // the views.
        if (!this::liveroom.isInitialized) return

        // Refresh data
        val now = System.currentTimeMillis()
        val delta = now - lastUpdateTime
        // Example: last update at 0 ms, so a call at 3000 ms does nothing, and a call at 5200 ms
        // advances and redraws.
        if (delta >= 5000L) {
            // Advance to next mode and refresh current mode
            advanceMode()
            updateDisplay()
            // The time is read again after the redraw, so the next 5-second interval counts from
            // the end of this refresh.
            lastUpdateTime = System.currentTimeMillis()
        }
    }

    /**
     * Update mod info
     */
    fun updateModInfo() {
        val modInfo = view.findViewById<View>(R.id.mod_info)
        // Update moderator info
        val room = liveroom.room
        // The row is hidden entirely in free-activity rooms or when moderators are disabled.
        if (room.isFreeActivity || !room.modEnable) modInfo.visibility = View.GONE else {
            // The row stays invisible but keeps its space until the checks below decide whether to
            // show it.
            modInfo.visibility = View.INVISIBLE

            // Check kick mod permission
            val user = AppConfig.getCurrentProfile().user
            var canKick = false
            var needUpdate = false
            val mod = liveroom.moderator
            // A master sees, and may kick, any moderator who is not themselves. Any other viewer
            // sees the moderator unless that moderator is the room's currentUser.
            if (liveroom.isMaster) {
                if (mod != null && user.id != mod.id) {
                    needUpdate = true
                    canKick = true
                }
            } else {
                if (mod != null) {
                    if (mod.id != liveroom.room.currentUser.id) { // Not the current master
                        needUpdate = true
                    }
                }
            }
            if (needUpdate && mod != null) {
                modInfo.visibility = View.VISIBLE

                // Update avatar and mod name
                val avatar = modInfo.findViewById<View>(R.id.avatar) as ImageView
                AvatarBinder.loadAccountAvatar(mod, avatar)
                modInfo.setOnClickListener { onModSelected?.invoke(mod) }
                val modName = modInfo.findViewById<View>(R.id.mod_name) as TextView
                modName.text = mod.username

                // Show kick icon
                if (canKick) modInfo.findViewById<View>(R.id.btn_kick_mod).visibility = View.VISIBLE
            } else {
                modInfo.visibility = View.GONE
            }
        }
    }

    fun applyEventPoints(data: SafeJsonObject?) {
        // Skips a null payload and payloads that belong to another user id.
        if (data == null) return
        if (currentUser == null) return
        if (data.readLong("ID") != currentUser.id) return
        // These fields are read on the next updateDisplay and in the dialog's user section.
        currentUser.pointEvent = data.readInt("Point_Event")
        currentUser.pointVoted = data.readInt("Point_Voted")
        currentUser.factorExps = data.readDouble("Factor_Exps")
    }

    fun bindUser(acc: UserProfile, isMyAvatar: Boolean) {
        // When bindUser is given the viewer's own avatar, isInteractive stays false and the
        // per-user event display stays off.
        isInteractive = !isMyAvatar
        currentUser = acc
        isFollowed = AppConfig.getCurrentProfile().isFollowing(currentUser)
        val watching = AppConfig.getCurrentProfile().user
        // Watching one's own profile counts as followed.
        if (watching.id == currentUser.id) isFollowed = true

        // The linked event is fetched only for other users who have an event id but no event
        // loaded yet.
        if (!isMyAvatar && acc.eventId > 0 && acc.linkedPartner == null) {
            val event = Event()
            event.id = acc.eventId.toLong()
            ServerApi2.loadEventDetail(AppConfig.currentActivity, event,
                object : ServerApi2.EventCallback3 {
                    override fun onEvent(item: Event?, eventId: Int, error: String?) {
                        // The result is stored only if currentUser still has this event id,
                        // because bindUser may have bound another user before the response
                        // arrived.
                        if (item != null && currentUser.eventId == item.id.toInt()) {
                            currentUser.linkedPartner = item
                        }
                    }
                })
        }
    }


    /**
     * Redraws the strip text and icon for currentMode from the room and currentUser data.
     */
    private fun updateDisplay() {
        val room = liveroom.room
        // All four icons are hidden first, so only the icon of the current mode ends up visible.
        imgQuatang.setVisibility(View.INVISIBLE)
        imgYeuthich.setVisibility(View.INVISIBLE)
        imgKinhnghiem.setVisibility(View.INVISIBLE)
        roomPointAvatar.setVisibility(View.INVISIBLE)

        // Modes 0 to 2 show plain text without the info icon; every later mode shows the icon.
        if (currentMode <= MODE_SINGER) {
            view.findViewById<View>(R.id.info_icon).setVisibility(View.GONE)
            if (currentMode == MODE_ID) {
                tvRoomPoint.setText("  " + view.context.getString(R.string.room_id) + ": " +
                        liveroom.room?.roomId)
            } else if (currentMode == MODE_HOST) {
                tvRoomPoint.setText("  " + room.name.uppercase(Locale.getDefault()))
            } else if (currentMode == MODE_SINGER) {
                // With no song, the text is left as the previous mode wrote it.
                liveroom.currentTurn?.song?.let { tvRoomPoint.setText("  " + it.name.uppercase(Locale.getDefault())) }
            }
        } else {
            view.findViewById<View>(R.id.info_icon).setVisibility(View.VISIBLE)
        }

        if (currentMode == MODE_POINT) {
            // Room points are passed through formatNumber with the second argument set to 1.
            tvRoomPoint.setText(AppHelper.formatNumber(room.exPoint, 1))
            imgQuatang.setVisibility(View.VISIBLE)
        } else if (currentMode == MODE_LUCKY) {
            if (room.factorExPoint > 1.0F) {
                // For example, a factor of 2.5 shows as "x2.5". If the factor is not above 1, the
                // previous text stays.
                tvRoomPoint.setText(String.format(Locale.US, "x%.1f", room.factorExPoint))
                imgYeuthich.setVisibility(View.VISIBLE)
                imgYeuthich.setImageResource(R.drawable.ic_lucky3x)
            }
        } else if (currentMode == MODE_EXPS) {
            if (room.totalFactor > 1.0) {
                tvRoomPoint.setText(String.format(Locale.US, "x%.1f", room.totalFactor))
                imgKinhnghiem.setVisibility(View.VISIBLE)
            }
        } else if (currentMode == MODE_GIFT) {
            // Shows the room's event score. When the event lists exactly one present and that
            // gift's point value is positive, the score becomes a gift count using integer
            // division: pointEvent 450 plus pointVoted 150 with a gift point of 200 shows "x3".
            if (room.eventId > 0 && room.eventState != null) {
                var eventPoint =
                    AppHelper.formatNumber((room.pointEvent + room.pointVoted).toLong(), 1)
                // Get id of current gift
                val ids = room.eventState.presentIds
                if (ids != null && ids.size == 1) {
                    val id = AppHelper.parseIntSafe(ids[0])
                    var gift = FeedCache.getInstance().findItem(id.toLong())
                    if (gift != null && gift.point > 0) {
                        val pointCount = (room.pointEvent + room.pointVoted) / gift.point
                        eventPoint = String.format("x%d", pointCount)
                    }
                }
                tvRoomPoint.setText(eventPoint)
                roomPointAvatar.setVisibility(View.VISIBLE)
                val options = RequestOptions()
                    .transform(CircleCrop()).placeholder(R.drawable.me_avata_default)
                var bannerUrl = room.eventState.banner
                if (!AppHelper.isEmptyOrNull(bannerUrl)) {
                    // ".png" is appended when the banner URL has no ".png" anywhere in it.
                    if (bannerUrl.indexOf(".png") == -1) bannerUrl += ".png"
                    Glide.with(roomPointAvatar.getContext())
                        .load(bannerUrl)
                        .apply(options).into(roomPointAvatar)
                }
            }
        } else if (currentMode == MODE_USER && isInteractive && currentUser.eventId > 0 &&
            currentUser.linkedPartner != null
        ) {
            // Same gift-count logic as the room event, applied to the bound user's points and
            // their linked event.
            var eventPoint =
                AppHelper.formatNumber((currentUser.pointEvent + currentUser.pointVoted).toLong(), 1)
            // Get id of current gift
            val partner = currentUser.linkedPartner
            val ids = partner.presentIds
            if (ids != null && ids.size == 1) {
                val id = AppHelper.parseIntSafe(ids[0])
                var gift = FeedCache.getInstance().findItem(id.toLong())
                if (gift != null && gift.point > 0) {
                    val pointCount = (currentUser.pointEvent + currentUser.pointVoted) / gift.point
                    eventPoint = String.format("x%d", pointCount)
                }
            }
            tvRoomPoint.setText(eventPoint)
            roomPointAvatar.setVisibility(View.VISIBLE)
            // Without a thumbnail, the gift icon replaces the avatar image.
            if (partner == null || AppHelper.isEmptyOrNull(partner.thumbnail)) {
                roomPointAvatar.setVisibility(View.INVISIBLE)
                imgQuatang.setVisibility(View.VISIBLE)
            } else {
                var bannerUrl = partner.thumbnail
                val options = RequestOptions().transform(CircleCrop())
                options.placeholder(R.drawable.me_avata_default)
                Glide.with(roomPointAvatar.getContext())
                    .load(bannerUrl)
                    .apply(options).into(roomPointAvatar)
            }
        }
    }

    /**
     * Inflates a new dialog on each call, with room event, user event, factor, title, point and
     * song sections.
     */
    private fun showRoomInfoDialog() {
        val room = liveroom.room
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_room_point_info, null)
        val ev = room.eventState
        // The room event section is hidden when there is no event id, no event state, or the event
        // has ended.
        if (room.eventId <= 0 || ev == null || ev.isEnded) {
            view.findViewById<View>(R.id.room_event_room).setVisibility(View.GONE)
        } else {
            val roomEventDes = view.findViewById<TextView>(R.id.room_event_des)
            val roomEventName = view.findViewById<TextView>(R.id.room_event_name)
            val roomEventPoint = view.findViewById<TextView>(R.id.room_event_point)
            roomEventDes.text = String.format(context.getString(R.string.room_event_des), room.name)
            roomEventName.text = ev.name
            val totalPoint = room.pointEvent + room.pointVoted
            var finalPoint = ""
            val ids = ev.presentIds
            if (ids != null && ids.size == 1) {
                val id = AppHelper.parseIntSafe(ids[0])
                val gift = FeedCache.getInstance().findItem(id.toLong())
                val point = gift?.point
                // As in the strip, a single gift with a positive point value turns the total into
                // a whole gift count; otherwise the formatted total is shown.
                if (point != null && point > 0) finalPoint = "" + totalPoint / point
                else finalPoint = AppHelper.formatNumber(totalPoint.toLong(), 1)
            } else {
                finalPoint = AppHelper.formatNumber(totalPoint.toLong(), 1)
            }
            roomEventPoint.text = finalPoint
        }

        // Update gift & voted point of current profile
        if (!isInteractive || currentUser.eventId <= 0 || currentUser.linkedPartner == null || currentUser.linkedPartner.isEnded) {
            view.findViewById<View>(R.id.room_event_user).setVisibility(View.GONE)
        } else {
            val partner = currentUser.linkedPartner
            val userEventDes = view.findViewById<TextView>(R.id.user_event_des)
            val userEventName = view.findViewById<TextView>(R.id.user_event_name)
            val userEventPoint = view.findViewById<TextView>(R.id.user_event_point)

            // Get point count
            var pointCount: String
            val ids = partner.presentIds
            // The user section uses the first present whenever any exist, while the room section
            // requires exactly one.
            if (ids != null && ids.size > 0) {
                val id = AppHelper.parseIntSafe(ids[0])
                val gift = FeedCache.getInstance().findItem(id.toLong())
                val count = gift?.point
                if (count != null && count > 0) pointCount = "" + (currentUser.pointEvent + currentUser.pointVoted) / count
                else pointCount = AppHelper.formatNumber(
                    (currentUser.pointEvent + currentUser.pointVoted).toLong(),
                    1
                )
            } else {
                pointCount = AppHelper.formatNumber(
                    (currentUser.pointEvent + currentUser.pointVoted).toLong(),
                    1
                )
            }

            // Update UI
            userEventDes.text =
                String.format(context.getString(R.string.room_event_user_des), currentUser.username)
            userEventName.text = partner.name
            userEventPoint.text = pointCount
        }


        val factorExPointView = view.findViewById<TextView>(R.id.tv_room_factor_ex_point)
        if (room.factorExPoint > 1f) {
            view.findViewById<View>(R.id.room_factor_ex_point_frame).setVisibility(View.VISIBLE)
            var factorExPointNotice = String.format(
                Locale.US,
                context.getString(R.string.room_event_factor_ex_point),
                room.name
            )
            val factor =
                String.format(Locale.US, context.getString(R.string.room_event_factor_ex_point2), room.factorExPoint)
            factorExPointNotice = "$factorExPointNotice $factor"
            // Hilight the factor
            val spannable: Spannable = SpannableString(factorExPointNotice)
            // The color span runs from the first occurrence of the factor text to the end of the
            // notice, so only the appended factor is colored.
            spannable.setSpan(
                ForegroundColorSpan(ThemeHelper.getActionBarColor(context)),
                factorExPointNotice.indexOf(factor), factorExPointNotice.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            factorExPointView.setText(spannable, BufferType.SPANNABLE)
        } else {
            view.findViewById<View>(R.id.room_factor_ex_point_frame).setVisibility(View.GONE)
        }

        val factorExpsView = view.findViewById<TextView>(R.id.tv_room_factor_exps)
        if (room.totalFactor > 1) {
            view.findViewById<View>(R.id.room_factor_exps_frame).setVisibility(View.VISIBLE)
            var factorExpsNotice =
                String.format(Locale.US, context.getString(R.string.room_event_factor), room.name)
            val factor =
                String.format(Locale.US, context.getString(R.string.room_event_factor2), room.totalFactor)
            factorExpsNotice = "$factorExpsNotice $factor"
            // Hilight the factor
            val spannable: Spannable = SpannableString(factorExpsNotice)
            spannable.setSpan(
                ForegroundColorSpan(ThemeHelper.getActionBarColor(context)),
                factorExpsNotice.indexOf(factor), factorExpsNotice.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            factorExpsView.setText(spannable, BufferType.SPANNABLE)
        } else {
            view.findViewById<View>(R.id.room_factor_exps_frame).setVisibility(View.GONE)
        }

        // Update room basic info
        val roomTitle = view.findViewById<TextView>(R.id.room_title)
        // The title is the formatted room name followed by " - (ID: n)", using room.id.
        roomTitle.text = String.format(context.getString(R.string.room_room_title), room.name) + String.format(
            " - (ID: %d)",
            room.id
        )
        // Room point
        val roomPoint = view.findViewById<TextView>(R.id.tv_room_point)
        roomPoint.text = AppHelper.formatNumber(room.exPoint, 1)
        // Current singing song
        val playingSong = view.findViewById<TextView>(R.id.tv_playing_song)
        playingSong.setVisibility(View.GONE)
        if (isInteractive) {
            // Any missing turn or song throws here and is swallowed, so the now-singing line stays
            // hidden.
            try {
                playingSong.text =
                    String.format(context.getString(R.string.now_singing), liveroom.currentTurn.song.name)
                playingSong.visibility = View.VISIBLE
            } catch (ignored: Throwable) {

            }
        }
        // Back dismisses the dialog and clears the reference.
        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            dialog?.dismiss()
            dialog = null
        }
        builder.setView(view)
        // show() both displays the dialog and returns it, so the back handler can reach it.
        dialog = builder.show()
    }
}
