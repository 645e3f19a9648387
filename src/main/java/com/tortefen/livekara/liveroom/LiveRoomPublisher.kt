/*
 * Runs the singer's side of a live karaoke room. It builds the room and lyric views, prepares a
 * VTCoreAudio engine with the instrumental and an optional guide vocal, opens an RtmpConnection,
 * and streams either mixed audio through an AudioMixer or camera plus audio through a
 * SelfieRtmpStreamer. startPublisher sets streamMode to publishing and starts the stream. When the
 * connection succeeds, the stream listener schedules startRecording, which switches to recording,
 * resumes the engine and lyrics, and starts a 100 ms tick. That tick keeps lyric text, lyric
 * video, background and progress in step with the engine's elapsed time. stopPublishing releases
 * views, connection, streamers and engine and nulls each of them. The destroyed and songCompleted
 * flags keep teardown and completion handling from running twice.
 */
package com.tortefen.livekara.liveroom

import android.content.DialogInterface
import android.graphics.PixelFormat
import android.hardware.Camera
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import v9.AppConfig
import com.tortefen.mykara.R
import com.tortefen.mykara.cmh.MSCMHView
import com.tortefen.mykara.recorder.views.MicOutSettingView
import com.tortefen.mykara.utils.FrameLayoutAspect
import connection.RtmpConnectionListener
import audio.LatencyManager
import device.ScreenUtils
import io.reactivex.disposables.CompositeDisposable
import app.audio.AacEncoder
import app.json.SafeJsonObject
import lyric.LyricView
import app.storage.MediaCache
import mixer.AudioMixer
import app.model2.QueueEntry
import app.model2.RewardRegistry
import app.model2.ServerApi2
import app.model2.ShowRequest
import app.model2.ShowRequestManager
import app.model2.Song
import org.greenrobot.eventbus.EventBus
import com.tortefen.karacore.BridgeToSuperpowered
import dranoren.HeartFloater
import photoviewer.ArcProgressView
import io.reactivex.Observable
import app.liveroom.RoomController
import app.liveroom.ui.CommentAdapter
import app.liveroom.ui.RoomInfoView
import rtmp.RtmpConnection
import schedulers.applySchedulers
import app.system.LatencyMeasurer
import streaming.AudioRtmpStreamer
import streaming.SelfieRtmpStreamer
import app.util.ToastHelper
import app.util.ViewUtils
import app.util2.AppHelper
import app.util2.FileUtils
import vtech.com.livekara.audioeffect.VTCoreAudio
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Publisher used by LiveRoomFragment for the singing user. It uses handler, activity, session,
 * rootView, tickRunnable and backgroundIndex without declaring them, so they are inherited from
 * BasePublisher.
 */
class LiveRoomPublisher(fragment: LiveRoomFragment) : BasePublisher(fragment) {

    /**
     * Values for streamMode. It is stateIdle until startPublisher sets statePublishing, and
     * startRecording sets stateRecording. Both disconnect callbacks abort only while streamMode is
     * stateRecording.
     */
    private val stateIdle = 0
    private val statePublishing = 1
    val stateRecording = 9
    private val stateEnded = 20
    /**
     * Channel count passed to the engine's prepare call, so the engine is set up for two channels.
     */
    private val channelCount = 2
    /**
     * Set only for turns without a selfie; selfie turns use selfieStreamer instead. stopPublishing
     * stops whichever one exists and nulls it.
     */
    private var audioStreamer: AudioRtmpStreamer? = null
    var selfieStreamer: SelfieRtmpStreamer? = null
        private set
    private var audioEngine: VTCoreAudio? = null
    /**
     * Set on the first surfaceChanged of a selfie surface, so later size changes of the same
     * surface do not set up the camera again. startSelfieStream resets it for each new surface.
     */
    var selfieReady: Boolean = false
    /**
     * Set once by destroyPublisher. The tick runnable and onSongComplete return early once it is
     * true, which ends the tick loop.
     */
    private var destroyed = false
    /**
     * Created in startPublisher and shared by both streamers. The listeners compare each
     * callback's connection with this field, so callbacks from a connection that stopPublishing
     * has already closed and nulled are ignored.
     */
    var rtmpConnection: RtmpConnection? = null
        private set
    private var sessionStep = 0
    /**
     * Shown by startPublisher while the stream connects; switchToLyricView hides it once recording
     * starts.
     */
    lateinit var progressView: ProgressBar
    /**
     * Entry id of the turn being sung, assigned in startPublisher and passed to session.endTurn.
     * Being lateinit, reading it before startPublisher throws.
     */
    lateinit var currentTurn: String
    private var lyricDisplay: LyricView? = null
    private var lyricVideo: VideoView? = null
    /**
     * Time of the last lyric text or video resync. Both resync checks wait 3000 ms after it, so a
     * correction of either one holds off the other for three seconds.
     */
    private var lastSeekTime = 0L
    private var shouldExit = false
    /**
     * Set by onSongComplete or turnDidFinish, whichever runs first. Each of them skips its work
     * when it is already true, so the end of a song is handled once.
     */
    private var songCompleted = false
    private var registerSongView: ArcProgressView? = null
    lateinit var song: Song
    private var videoSeeking = false
    /**
     * Last positive engine position in seconds. onSongComplete requires at least 180 here before
     * it claims the reward.
     */
    private var lastElapsed = 0f
    lateinit var micReceiver: MusicIntentReceiver
    /**
     * Holds the five-minute message polling subscription. startMessagePolling clears it before
     * subscribing again, and destroyPublisher clears it at teardown.
     */
    private var disposables: CompositeDisposable? = null
    private var cmhView: MSCMHView? = null
    /**
     * Either the small draggable selfie frame or the full-screen frame, chosen by the song's
     * sourceType in startSelfieStream.
     */
    var selfieFrame: FrameLayoutAspect? = null
        private set
    /**
     * Non-null while the effect panel is on screen. The hide animation clears it only if the same
     * panel is still current.
     */
    var effectPanel: EffectSettingsPanel? = null
    var recorderPanel: MicOutSettingView? = null
    /**
     * True while a countdown dialog is open. The button and the countdown both check it and clear
     * it before closeRoom, so whichever acts second does nothing. scheduleDialogCountdown also
     * stops rescheduling once it is false.
     */
    var dialogShowing = false
    lateinit var encoder: AacEncoder
    var encodingDialog: AlertDialog? = null
        private set
    var streamMode = stateIdle
        private set
    /**
     * Current music state. toggleMusic(true) flips it, while toggleMusic(false) only writes the
     * current value to the session config and the engine.
     */
    private var musicOn = true

    // Listener of the stream that carries the singer's voice (and camera, if any)
    private val streamListener: RtmpConnectionListener = object : RtmpConnectionListener {
        // Falls back to the generic RTMP error string when no reason is given. It aborts only for
        // the current connection, whatever the streamMode.
        override fun onConnectionFailedRtmp(conn: RtmpConnection?, reason: String?) {
            val msg = reason ?: activity.getString(R.string.error_rtmp)
            if (conn == rtmpConnection && rtmpConnection != null) {
                abortWithError(msg)
            }
        }

        override fun onDisconnectRtmp(conn: RtmpConnection?) {
            // Only a disconnect during recording aborts. A disconnect while still publishing,
            // before startRecording, is ignored here.
            if (streamMode == stateRecording && conn == rtmpConnection && rtmpConnection != null) {
                abortWithError("Disconnected to rtmp server")
            }
        }

        override fun onConnectionSuccessRtmp(conn: RtmpConnection?) {
            // Recording starts 1200 ms after the connection succeeds, posted on the publisher's
            // handler. Within this class this is the only caller of startRecording, and it does
            // not check which connection succeeded.
            handler.postDelayed({ startRecording() }, 1200L)
        }

        override fun onAuthErrorRtmp(conn: RtmpConnection?) {
            if (conn == rtmpConnection && rtmpConnection != null) {
                abortWithError("Authentication error")
            }
        }

        override fun onAuthSuccessRtmp(conn: RtmpConnection?) {
        }
    }
    /**
     * Listener given to the RtmpConnection constructor in startPublisher. It logs every event and
     * aborts on an auth error, or on a disconnect while recording. Unlike streamListener, it does
     * not abort on connection failure and does nothing on success.
     */
    private val rtmpListener: RtmpConnectionListener = object : RtmpConnectionListener {
        override fun onConnectionFailedRtmp(conn: RtmpConnection?, reason: String?) {
            AppHelper.logError("rtmp: onConnectionFailedRtmp")
        }

        override fun onDisconnectRtmp(conn: RtmpConnection?) {
            AppHelper.logError("rtmp: onDisconnectRtmp")
            if (streamMode == stateRecording && conn == rtmpConnection && rtmpConnection != null) {
                abortWithError("Disconnected to rtmp server")
            }
        }

        override fun onAuthErrorRtmp(conn: RtmpConnection?) {
            AppHelper.logError("rtmp: onAuthErrorRtmp")
            if (conn == rtmpConnection && rtmpConnection != null) {
                abortWithError("Authentication error")
            }
        }

        override fun onConnectionSuccessRtmp(conn: RtmpConnection?) {
        }

        override fun onAuthSuccessRtmp(conn: RtmpConnection?) {
        }
    }
    /**
     * onComplete may arrive off the main thread, so the completion code is handed to
     * onSongComplete on the UI thread, which shows dialogs.
     */
    private val completionListener: AudioMixer.CompletionListener = object : AudioMixer.CompletionListener {
        override fun onComplete(completionCode: Int) {
            activity.runOnUiThread { onSongComplete(completionCode) }
        }
    }

    private fun loadMessages() {
        // On success the request list itself is not used here. updateCmhView then asks the manager
        // for the next request.
        ShowRequestManager.getInstance().loadRequests(activity, liveRoomId(), object : ShowRequestManager.ShowRequestCallback {
            override fun onError(error: String?) {
                Log.d("ViewPlayerPlayback", "onLoadedFail: MessageCMH")
            }

            override fun onLoaded(list: ArrayList<ShowRequest>?) {
                updateCmhView()
            }
        })
    }

    private fun liveRoomId(): Boolean {
        return false
    }

    private fun setupCmhView(request: ShowRequest) {
        cmhView?.setVisibility(View.VISIBLE)
        cmhView?.bindMessage(activity, request, false)
    }

    /**
     * Shows and binds the next pending request, or hides the view when the manager has none.
     */
    private fun updateCmhView() {
        val request = ShowRequestManager.getInstance().getNextRequest()
        if (request != null) {
            setupCmhView(request)
        } else {
            cmhView?.setVisibility(View.GONE)
        }
    }

    private fun onExitCancel(dialog: DialogInterface?, which: Int) {
    }

    /**
     * Always consumes the back press. With no effect panel it asks for exit confirmation and takes
     * the leaveRoom path. With a panel open, hideHelp is tried first, and the panel only closes
     * when hideHelp returns false. This path closes the panel without saveSettings.
     */
    override fun handleBackPress(): Boolean {
        val panel = effectPanel
        if (panel == null) {
            showExitDialog(true, true)
        } else {
            if (!panel.hideHelp()) {
                hideEffectPanel()
            }
        }
        return true
    }

    /**
     * Touch handler for a draggable view. On ACTION_DOWN it stores the offset between the view's
     * corner and the finger in the session config under tag_x and tag_y, and every ACTION_MOVE
     * places the view at finger plus offset. Example: view.x 200, rawX 250 gives dX -50; moving
     * the finger to 400 puts the view at 350. Returning true consumes every event, so the view's
     * own touch handling does not run.
     */
    private fun onTouchDrag(
        tag: String,
        view: View,
        v: View,
        event: MotionEvent
    ): Boolean {
        val offsetXKey = tag + "_x"
        val offsetYKey = tag + "_y"
        if (event.action == MotionEvent.ACTION_DOWN) {
            // remember the offset between the finger and the view's corner
            val dX = view.x - event.rawX
            val dY = view.y - event.rawY
            AppConfig.getSessionConfig().putDouble(dX.toDouble(), offsetXKey)
            AppConfig.getSessionConfig().putDouble(dY.toDouble(), offsetYKey)
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            val fy = AppConfig.getSessionConfig().readFloat(offsetYKey)
            val fx = AppConfig.getSessionConfig().readFloat(offsetXKey)
            // The finger-relative y is clamped between 0 and 30 dp above the bottom of the screen
            // before the first move.
            var y = event.rawY + fy
            if (y < 0) {
                y = 0F
            }
            if (y > ScreenUtils.screenHeight() - ViewUtils.dpToPx(30)) {
                y = (ScreenUtils.screenHeight() - ViewUtils.dpToPx(30)).toFloat()
            }
            val x = event.rawX + fx
            view.animate().x(x).y(y).setDuration(0L).start()
            // keep the view inside the screen
            if (x < -view.width / 2 || x > ScreenUtils.screenWidth() - view.width / 2 || y > ScreenUtils.screenHeight() - view.height / 2) {
                // A view more than half off the left edge snaps to x 0, and one more than half
                // past the right edge snaps to screenWidth minus its width. Example with screen
                // 1080 and view 300: x -200 (below -150) becomes 0, and x 950 (above 930) becomes
                // 780. The same rule applies to the bottom edge for y.
                var xWin = x
                if (xWin < -view.width / 2) {
                    xWin = 0.0F
                }
                if (xWin > ScreenUtils.screenWidth() - view.width / 2) {
                    xWin = (ScreenUtils.screenWidth() - view.width).toFloat()
                }
                if (y > ScreenUtils.screenHeight() - view.height / 2) {
                    y = (ScreenUtils.screenHeight() - view.height).toFloat()
                }
                view.animate().x(xWin).y(y).setDuration(0L).start()
            }
        }
        return true
    }

    /**
     * The offsets are stored under keys built from the tag, so views with different tags keep
     * separate drag state.
     */
    fun makeDraggable(view: View, tag: String) {
        view.setOnTouchListener { v, event -> onTouchDrag(tag, view, v, event) }
    }

    /**
     * Picks a front camera preview size near 3:2 or 4:3 and returns it in the camera's
     * orientation. Example: previews 640x360 and 480x360 become 360x640 and 360x480. The 3:2 pass
     * at 360 needs a height of at least 540 and finds 360x640, giving 640x360. The 4:3 pass needs
     * at least 480 and finds 360x480, giving 480x360. The smaller area, 172800 against 230400,
     * wins, so the result is 480x360.
     */
    fun chooseCameraSizeOrDefault(previewSizes: List<Camera.Size>): Size {
        val sizes: MutableList<Size> = mutableListOf()
        for (i in previewSizes.indices) {
            // Camera sizes are swapped into portrait width and height so findCameraSize can match
            // on the short side.
            sizes.add(Size(previewSizes[i].height, previewSizes[i].width))
        }
        // Short sides are tried in this order and the first one that matches wins, so 360 is
        // preferred over 288, 480, 240 and 640, not the largest size.
        val heights = intArrayOf(360, 288, 480, 240, 640)
        var selected3by2: Size? = null
        run {
            var i = 0
            while (i < heights.size) {
                val height = heights[i]
                val size = findCameraSize(height, (height * 1.5f).toInt(), sizes)
                if (size != null) {
                    // Swapped back so the result is in the camera's landscape order again.
                    selected3by2 = Size(size.height, size.width)
                    break
                }
                i++
            }
        }

        var selected4by3: Size? = null
        for (i in heights.indices) {
            val height = heights[i]
            val size = findCameraSize(height, (height * (4f / 3f)).toInt(), sizes)
            if (size != null) {
                selected4by3 = Size(size.height, size.width)
                break
            }
        }

        val candidates: Pair<Size?, Size?> = Pair(selected3by2, selected4by3)
        val smaller: Size? = if (candidates.first != null && candidates.second != null) {
            // On equal area the 4:3 candidate is returned.
            if (candidates.first!!.width * candidates.first!!.height >= candidates.second!!.width * candidates.second!!.height) {
                candidates.second!!
            } else {
                candidates.first!!
            }
        } else candidates.first ?: candidates.second
        // 640x480 is used when neither aspect matches, including for an empty preview list.
        return smaller ?: Size(640, 480)
    }

    /**
     * Scans sizes from last to first and keeps entries whose width is exactly width and whose
     * height is at least minHeight. Every kept entry has that width, so the smallest-width pick
     * keeps index 0, the last matching entry of sizes. Returns null when nothing matches.
     */
    fun findCameraSize(width: Int, minHeight: Int, sizes: List<Size>): Size? {
        var bestFit = 0
        val filter: MutableList<Size> = mutableListOf()
        for (p in sizes.indices) {
            val s = sizes[sizes.size - p - 1]
            AppHelper.logError(String.format("camera size: %dx%d", s.width, s.height))
            if (s.width == width && s.height >= minHeight) {
                filter.add(s)
            }
        }
        if (filter.size > 0) {
            for (j in 0 until filter.size) {
                if (filter[j].width < filter[bestFit].width) bestFit = j
            }
            return filter[bestFit]
        }
        return null
    }

    /**
     * Compares the video's width-to-height ratio with aspectLimit when it is positive, or with the
     * screen ratio otherwise. A narrower video sets the frame's aspect as height per width, and
     * anything else as width per height. Example: startSelfieStream passes 360 by 480, so rWH is
     * 0.75. On a 1080x1920 root the screen ratio is 0.5625, so setAspectWperH(0.75) is used.
     */
    fun fitVideoToFrame(videoWidth: Int, videoHeight: Int, frame: FrameLayoutAspect, aspectLimit: Float) {
        val rWH: Float = videoWidth / videoHeight.toFloat()
        val rHW: Float = videoHeight / videoWidth.toFloat()
        val scrWH: Float = getScreenWidthRatio()

        val scrWH_ = if (aspectLimit > 0) aspectLimit else scrWH
        AppHelper.logError(String.format("fitVideoToFrame: rWH/rHW=%f/%f; scrWH/scrHW=%f/%f; frameW=%d", rWH, rHW, getScreenWidthRatio(), getScreenHeightRatio(), frame.width))
        if (rWH < scrWH_) {
            frame.setAspectHperW(rHW)
        } else {
            frame.setAspectWperH(rWH)
        }
    }

    fun getScreenHeightRatio(): Float {
        // Falls back to 1.8 before the root has been laid out. rootView must be non-null or this
        // throws.
        return if (rootView!!.height > 0) rootView!!.height / rootView!!.width.toFloat()
        else 1.8F
    }

    fun getScreenWidthRatio(): Float {
        // Falls back to 0.65 before layout, the same guard as the height ratio.
        return if (rootView!!.height > 0) rootView!!.width / rootView!!.height.toFloat()
        else 0.65F
    }

    /**
     * The lyric video always plays muted, because the engine carries the sound. If it is prepared
     * before recording starts it is paused, and startRecording starts it again.
     */
    private fun onVideoPrepared(mp: MediaPlayer) {
        if (streamMode != stateRecording) {
            lyricVideo!!.pause()
        }
        mp.setVolume(0f, 0f)
    }

    private fun onLyricVoiceTurn(i: Int) {
        AppHelper.logError("lyric voice turn - duet only")
    }

    /**
     * Runs on every tick. It rotates the background, tracks the engine's elapsed time in seconds,
     * resyncs the lyric text and video to that time, and updates the room info and progress arc.
     * It does nothing after destroy or before an engine exists.
     */
    private fun updatePlayback() {
        if (!destroyed && audioEngine != null) {
            // rotate the room background every ~30 seconds
            if (System.currentTimeMillis() - lastBackgroundChangeTime > 29500.0) {
                // Cycles through the four backgrounds in order: 0, 1, 2, 3, then back to 0.
                backgroundIndex = backgroundIndex + 1
                if (backgroundIndex >= 4) {
                    backgroundIndex = 0
                }
                val background = when (backgroundIndex) {
                    0 -> R.drawable.phonghat_bg_1
                    1 -> R.drawable.phonghat_bg_2
                    2 -> R.drawable.phonghat_bg_3
                    else -> R.drawable.phonghat_bg_4
                }
                // Any Throwable while setting the drawable is caught, a GC is requested, and the
                // time is still recorded, so the next attempt comes about 30 seconds later.
                try {
                    rootView?.findViewById<ImageView>(R.id.imgBackground)?.setImageResource(background)
                } catch (e: Throwable) {
                    System.gc()
                    e.printStackTrace()
                }
                lastBackgroundChangeTime = System.currentTimeMillis()
            }
            val elapsed = audioEngine!!.elapsed()
            // Zero readings do not overwrite the last real position that the reward check relies
            // on.
            if (elapsed > 0.0F) {
                lastElapsed = elapsed
            }
            val duration: Float? = audioEngine?.duration()
            if (lyricDisplay != null && System.currentTimeMillis() - lastSeekTime > 3000L) {
                // The lyric text is moved only when it differs from the engine by more than half a
                // second.
                if (Math.abs(elapsed - lyricDisplay!!.getTime()) > 0.5) {
                    lyricDisplay?.setTime(elapsed)
                    lastSeekTime = System.currentTimeMillis()
                }
            }
            // resync the lyric video when it drifts more than a second from the music
            if (lyricVideo != null && System.currentTimeMillis() - lastSeekTime > 3000L) {
                val drift = Math.abs(elapsed - lyricVideo!!.currentPosition / 1000.0F)
                videoSeeking = false
                if (drift > 1.0) {
                    // Example: elapsed 42.3 s with the video at 41000 ms is a drift of 1.3 s, so
                    // the video seeks to 42200 ms, 100 ms ahead of the engine time in
                    // milliseconds, and keeps playing.
                    lyricVideo!!.seekTo((1000 * elapsed).toInt() - 100)
                    lyricVideo!!.start()
                    videoSeeking = false
                    lastSeekTime = System.currentTimeMillis()
                }
            }
            roomInfoView.refreshIfDue()
            // The arc receives elapsed and total seconds from the engine.
            registerSongView?.setProgressRatio(elapsed, duration!!)
            refreshTimeline()
        }
    }

    /**
     * Handles the end of the song once. It stops publishing and ends the turn with status 0. A
     * reward is claimed only when a reward of type 1301 is registered, the error code is 0 and at
     * least 180 s were sung. The completion dialog is shown either way, after the claim's callback
     * if a claim was made.
     */
    fun onSongComplete(error: Int) {
        AppHelper.logErrorWithTag(logTag, "_onSongComplete 0")
        if (destroyed) return
        AppHelper.logErrorWithTag(logTag, "_onSongComplete 1")
        if (songCompleted) return
        AppHelper.logErrorWithTag(logTag, "_onSongComplete 2")
        songCompleted = true
        stopPublishing()
        session.endTurn(currentTurn, 0)
        val reward = RewardRegistry.getInstance().findByType(1301)
        AppHelper.logError("MSActRewardTypeRoomSang chuan bi gui: activity=" + reward + " error = " + error)
        if (reward != null && error == 0 && lastElapsed >= 180.0F) {
            // The flag is cleared before the claim and read back in its callback, so the egg
            // message appears only if something set it to true in between.
            AppConfig.getSessionConfig().putBoolean(false, "got_goldenegg")
            AppHelper.logError("MSActRewardTypeRoomSang da gui")
            ServerApi2.claimReward(activity, reward, session.getRoom(), object : ServerApi2.ClaimCallback {
                override fun onResult(result: String?) {
                    val egg = AppConfig.getSessionConfig().readFlag("got_goldenegg")
                    AppHelper.logError("MSActRewardTypeRoomSang egg = " + egg)
                    showSongCompleteDialog(0, egg)
                }
            })
        } else {
            AppHelper.logError("MSActRewardTypeRoomSang khong gui")
            showSongCompleteDialog(error, false)
        }
    }

    /**
     * Shows the result dialog with a nine-second auto-close. A finished show also sets
     * reload_floating in the session config. The OK button and the countdown both close the room,
     * and dialogShowing lets only the first of them do it.
     */
    fun showSongCompleteDialog(error: Int, finishShow: Boolean) {
        if (finishShow) {
            AppConfig.getSessionConfig().putBoolean(true, "reload_floating")
        }

        val dialog = AlertDialog.Builder(activity)
        if (error == 0) {
            dialog.setTitle(R.string.congrat_song_complete_title)
            if (finishShow) {
                dialog.setMessage(R.string.congrat_song_complete_msg_with_egg)
            } else {
                dialog.setMessage(R.string.congrat_song_complete_msg)
            }
        } else {
            dialog.setTitle(R.string.error_song_complete_title)
            dialog.setMessage(R.string.error_song_complete_msg)
        }
        // The label must contain the starting number, because the countdown finds "9" in the text
        // and replaces it with 8, then 7, and so on.
        dialog.setPositiveButton("OK (9)")
        { dialogInterface: DialogInterface, i: Int ->
            try {
                dialogShowing = false
                fragment.closeRoom()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        dialogShowing = true
        val dlg = dialog.show()
        scheduleDialogCountdown(dlg, 9) {
            if (dialogShowing) {
                dialogShowing = false
                dlg.dismiss()
                fragment.closeRoom()
            }
        }
    }

    // Counts the positive button label down once per second, then runs the callback
    private fun scheduleDialogCountdown(dlg: AlertDialog, seconds: Int, function: () -> Unit) {
        // Posted on a Handler bound to the calling thread's looper. Each step replaces the old
        // number in the positive button label with the new one, so a start of 9 reaches the
        // callback after nine one-second steps. When prepare_singing is set, the callback runs at
        // the next step. Once dialogShowing is false, the chain ends without running the callback.
        Handler().postDelayed({
            if (dialogShowing) {
                val remaining: Int = seconds - 1
                val isPrepareSinging = AppConfig.getSessionConfig().readFlag("prepare_singing")
                if (remaining != 0 && !isPrepareSinging) {
                    val text = dlg.getButton(DialogInterface.BUTTON_POSITIVE).text
                    dlg.getButton(DialogInterface.BUTTON_POSITIVE).text =
                        text.replace(Regex.fromLiteral("" + seconds), "" + remaining)
                    scheduleDialogCountdown(dlg, remaining, function)
                } else {
                    function()
                }
            }
        }, 1000L)
    }

    /**
     * Ends the current turn with status 0, then leaves the room when kickMod is set or closes it
     * otherwise. With confirm the user is asked first; without it this happens at once. It does
     * nothing after destroy, and any exception is printed rather than thrown.
     */
    fun showExitDialog(confirm: Boolean, kickMod: Boolean) {
        try {
            if (destroyed) {
                return
            }
            if (confirm) {
                val dialog = AlertDialog.Builder(activity)
                dialog.setTitle(R.string.room_exit_confirmation_title)
                dialog.setMessage(R.string.room_stop_singing_back_listener)
                dialog.setPositiveButton(R.string.ok)
                { dialogInterface: DialogInterface, i: Int ->
                    try {
                        session.endTurn(currentTurn, 0)
                        if (kickMod) {
                            // leaveRoom is passed false after a confirmation and true on the
                            // immediate path.
                            leaveRoom(false)
                        } else {
                            fragment.closeRoom()
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                dialog.setNegativeButton(R.string.cancel)
                { dialogInterface: DialogInterface, i: Int ->
                    onExitCancel(dialogInterface, i)
                }
                dialog.show()
            } else {
                session.endTurn(currentTurn, 0)
                if (kickMod) {
                    leaveRoom(true)
                } else {
                    fragment.closeRoom()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Stops the lyric text and video and exits without confirmation on the UI thread. RTMP
     * callbacks call it, and they may arrive off the main thread. Streams and the engine are not
     * stopped here.
     */
    fun abortWithError(reason: String) {
        lyricDisplay?.stop()
        lyricDisplay = null
        if (lyricVideo != null) {
            lyricVideo!!.stopPlayback()
            lyricVideo = null
        }
        activity.runOnUiThread { showExitDialog(false, false) }
    }

    override fun onHeadsetChangedState() {
        super.onHeadsetChangedState()
        try {
            // The mic-out button is shown only while a headset is reported in the session config.
            // A missing view throws on the non-null assertion, and that is caught below.
            if (AppConfig.getSessionConfig().readFlag("headset")) {
                rootView?.findViewById<View>(R.id.effect_control_micout)!!.visibility = View.VISIBLE
            } else {
                rootView?.findViewById<View>(R.id.effect_control_micout)!!.visibility = View.GONE
            }
            updateHeadsetView()
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    /**
     * A song with a video lyric gets a translucent overlay VideoView. Its frame stays INVISIBLE
     * until switchToLyricView. Otherwise a text LyricView uses the frame.
     */
    override fun setupLiveRoomView() {
        roomInfoView = RoomInfoView()
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.fragment_live_room_content, null)
        // RoomInfoView is initialized on the inflated content view before the user and moderator
        // info are bound to it.
        roomInfoView.initialize(activity, view, session)
        view.findViewById<View>(R.id.recordWave).setOnClickListener { encodeRecording() }
        listUsersView = roomInfoView.view.findViewById(R.id.list_users_in_room)
        roomUsersButton?.setOnClickListener { openUsersInRoom() }
        roomInfoView.view.findViewById<View>(R.id.userinroom).setOnClickListener { openUsersInRoom() }
        val info = roomInfoView
        val account = AppConfig.getCurrentProfile().user
        info.bindUser(account, false)
        roomInfoView.updateUserInfo(null)
        roomInfoView.updateModInfo()
        roomInfoView.view.findViewById<View>(R.id.mod_info)
            .findViewById<View>(R.id.btn_kick_mod).setOnClickListener { kickModerator() }
        val fl = view.findViewById<FrameLayoutAspect?>(R.id.room_lyric_frame)
        fl?.visibility = View.VISIBLE
        // For a video song the frame stays INVISIBLE, and a translucent VideoView drawn as a media
        // overlay plays the cached video file. Playback starts here, but onVideoPrepared pauses it
        // until recording begins.
        if (fl != null && session.getCurrentTurn().song.isVideoFile()) {
            fl.visibility = View.INVISIBLE
            lyricVideo = VideoView(activity)
            lyricVideo!!.setZOrderMediaOverlay(true)
            lyricVideo!!.holder.setFormat(PixelFormat.TRANSLUCENT)
            fl.addView(lyricVideo)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            lyricVideo!!.layoutParams = params
            val videoPath = MediaCache.findCachedPathAbove(session.getCurrentTurn().song.source, MediaCache.maxBufferSize)
            lyricVideo!!.setVideoPath(videoPath)
            lyricVideo!!.setOnPreparedListener { mp -> onVideoPrepared(mp) }
            lyricVideo!!.start()
        } else {
            // Text lyrics get the frame, which may be null, the current turn's song, and a
            // voice-turn callback that only logs.
            lyricDisplay = LyricView(activity, fl, session.getCurrentTurn().song) { turn -> onLyricVoiceTurn(turn) }
        }
        bigPresentView = view.findViewById(R.id.big_present)
        flyMessageView = view.findViewById(R.id.fly_message)
        userJoinsView = view.findViewById(R.id.user_joins_room)
        userJoinsEffectView = view.findViewById(R.id.user_joins_room_effect)
        flyRegisterSongView = view.findViewById(R.id.fly_register_song)
        cmhView = view.findViewById(R.id.player_cmh_view)
        commentListView = view.findViewById<ListView>(R.id.comment_listview)
        commentAdapter = CommentAdapter()
        commentAdapter.bindLiveRoom(session)
        commentListView.adapter = commentAdapter
        rootView?.findViewById<View>(R.id.share)?.visibility = View.GONE
        rootView?.findViewById<View>(R.id.btn_more)?.setOnClickListener {
            val menu = LiveRoomActionSheet.newInstance(session, false, fragment)
            menu.setClickCallback(LiveRoomFragment.ActionClickListener(fragment))
            menu.mcEnabled = false
            menu.show(fragment.fragmentManager!!, "")
        }
        val layout = rootView!!.findViewById<FrameLayout>(R.id.room_content_frame)
        layout.addView(view)
        // The floating overlay runs on the content frame until stopPublishing stops and nulls it.
        overlayController = HeartFloater(layout)
        overlayController?.start()
        roomInfoView.view.findViewById<View>(R.id.btn_close)?.setOnClickListener {
            (activity as MyRoomActivity).showExitConfirmation()
        }
        // The waiting view is hidden whenever the session's approved turns data changes.
        session.approvedTurnsData.observeForever { hideWaitingView() }
    }

    /**
     * Posts the tick runnable after 100 ms. The runnable calls this again itself, so the loop
     * keeps going on its own.
     */
    fun scheduleTick() {
        if (handler != null) {
            handler.postDelayed(tickRunnable, 100L)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // shouldExit is set by turnDidFinish when the turn ended while paused, so the room closes
        // as soon as the screen returns. Otherwise the lyric video is restarted.
        if (shouldExit) {
            fragment.closeRoom()
        } else {
            lyricVideo?.start()
        }
    }

    override fun turnDidRemove(roomSession: RoomController?, turn: QueueEntry?, time: Long) {
        AppHelper.logErrorWithTag(logTag, "turnDidRemove")
        // Handled here only when time differs from the current user's id and the removed entry is
        // the current turn. Every other case goes to the base class.
        if (time != AppConfig.getCurrentProfile().user.id && turn != null && currentTurn != null && turn.entryId == currentTurn) {
            try {
                // Streams stop before the dialog appears. The uncancelable dialog closes the room
                // after a nine-second countdown or on a button press.
                stopPublishing()
                val closeLabel = activity.getString(R.string.close) + "(9)"
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.error)
                builder.setMessage(R.string.room_turn_removed_by_master)
                builder.setPositiveButton(closeLabel) { dialogInterface: DialogInterface, i: Int ->
                    try {
                        if (currentTurn != null) {
                            // The turn is ended with status 4, not the status 0 used by the other
                            // exit paths.
                            session.endTurn(currentTurn, 4)
                        }
                        if (dialogShowing) {
                            dialogShowing = false
                            fragment.closeRoom()
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                builder.setCancelable(false)
                val dlg = builder.show()
                dialogShowing = true
                // If the button was pressed first, dialogShowing is already false, so the
                // countdown chain stops and endTurn is not sent a second time.
                scheduleDialogCountdown(dlg, 9) {
                    try {
                        if (currentTurn != null) {
                            session.endTurn(currentTurn, 4)
                        }
                        if (dialogShowing) {
                            dialogShowing = false
                            dlg.dismiss()
                            fragment.closeRoom()
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } else {
            super.turnDidRemove(roomSession, turn, time)
        }
    }

    override fun turnDidStop(roomSession: RoomController?, turnId: String?) {
        if (turnId == null) {
            return
        }
        // Closes the room only when the stopped turn is the one the room session is currently
        // playing. A null id is ignored.
        val playingId = roomSession?.getCurrentTurn()?.entryId
        if (turnId == playingId) {
            fragment.closeRoom()
        }
    }

    override fun setupRootView() {
        if (rootView == null) {
            // The root is inflated once. Its background index is random from 0 to 3, and
            // updatePlayback continues the rotation from there. The steps after this block run on
            // every call.
            rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_live_publisher, null) as FrameLayout
            backgroundIndex = Random().nextInt(4)
            val background = when (backgroundIndex) {
                0 -> R.drawable.phonghat_bg_1
                1 -> R.drawable.phonghat_bg_2
                2 -> R.drawable.phonghat_bg_3
                else -> R.drawable.phonghat_bg_4
            }
            rootView!!.findViewById<ImageView>(R.id.imgBackground)?.setImageResource(background)
        }
        progressView = rootView!!.findViewById(R.id.progressBar)
        requestCountView = rootView!!.findViewById<TextView>(R.id.tv_num_request)
        rootView?.findViewById<View>(R.id.effect)?.setOnClickListener { showEffectPanel() }
        rootView?.findViewById<View>(R.id.effect_control_micout)?.setOnClickListener { showRecorderPanel() }
        // Same headset rule as onHeadsetChangedState, applied when the root view is set up.
        if (AppConfig.getSessionConfig().readFlag("headset")) {
            rootView?.findViewById<View>(R.id.effect_control_micout)!!.visibility = View.VISIBLE
        } else {
            rootView?.findViewById<View>(R.id.effect_control_micout)!!.visibility = View.GONE
        }
        val registerFrame = rootView?.findViewById<FrameLayout>(R.id.register_song_frame)
        registerSongView = ArcProgressView(registerFrame, true)
        // Tapping the song progress arc asks for exit confirmation and then closes the room
        // instead of leaving it.
        registerFrame?.setOnClickListener { showExitDialog(true, false) }
        micReceiver = MusicIntentReceiver()
        // On a headset change the speaker routing is reapplied to the engine, which may still be
        // null, and the headset effect is recomputed.
        micReceiver.listener = MusicIntentReceiver.HeadsetStateListener {
            EffectSettingsPanel.applySpeakerRouting(audioEngine)
            updateHeadsetView()
        }
        micReceiver.register(activity)
        try {
            // Any exception from register is ignored, including the one EventBus throws when this
            // object is already registered.
            EventBus.getDefault().register(this)
        } catch (e: Throwable) {
        }
    }

    /**
     * Controls come back at once, but the panel is removed only at the end of the slide-out. The
     * identity check keeps a panel opened while this one was still animating, together with the
     * cover, from being cleared.
     */
    fun hideRecorderPanel() {
        fragment.setControlsVisible(true)
        val panel: View = recorderPanel ?: return
        val anim = AnimationUtils.loadAnimation(activity, R.anim.anim_view_top_bottom)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                (rootView as ViewGroup).removeView(panel)
                if (recorderPanel === panel) {
                    recorderPanel = null
                    rootView?.findViewById<View>(R.id.cover)?.visibility = View.GONE
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        panel.startAnimation(anim)
    }

    fun updateHeadsetView() {
        // Effect 9 is enabled only when speaker out is on and a headset is reported.
        val enable = isMusicEnabled() && AppConfig.getSessionConfig().readFlag("headset")
        audioEngine?.setEffectEnable(9, enable)
    }

    override fun startPublisher() {
        // Without a current user the activity is finished and nothing else is set up.
        if (AppConfig.getCurrentProfile().user == null) {
            activity.finish()
            return
        }

        super.startPublisher()
        setSelfieStreamEnabled(true)
        // Pending ticks are removed before a new publishing session is set up.
        handler.removeCallbacks(tickRunnable)
        AppHelper.logErrorWithTag(logTag, "startPublisher")
        AppConfig.getSessionConfig().putBoolean(true, "music_on")
        setListenerMode(false)
        streamMode = statePublishing
        currentTurn = session.getCurrentTurn().entryId
        // The connection uses the configured live-stream credentials. It is closed and nulled by
        // stopPublishing.
        rtmpConnection = RtmpConnection(rtmpListener)
        val username = AppConfig.getLsUser()
        val password = AppConfig.getLsPassword()
        rtmpConnection?.setAuthorization(username, password)
        sessionStep = 1
        Handler().postDelayed({ onPublisherReady() }, 500L)
        if (!AppConfig.getSessionConfig().readFlag("headset")) {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.headphone_recommend2))
        }
        progressView.visibility = View.VISIBLE
        song = session.getCurrentTurn().song
        // Without a PCM file for the song the publisher aborts and exits. By then streamMode is
        // already publishing and the connection exists.
        val instrumentalPath: String? = song.getPcmPath()
        if (instrumentalPath == null) {
            val error = activity.getString(R.string.loading_song_error)
            abortWithError(error)
            return
        }
        var vocalPath: String? = null
        var vocalEffect: SafeJsonObject? = null
        // A guide vocal is used only when its cached file exists and effect JSON is present. Its
        // path is the cached path plus ".raw". Otherwise the user's saved effect settings apply.
        if (song.getSemiData() != null) {
            val file = song.getSemiData()
            val rawPath = MediaCache.findCachedPathAbove(file.readString("semi_url"), MediaCache.maxBufferSize)
            if (rawPath != null) {
                vocalPath = rawPath + ".raw"
                val effectInfo = file.readString("semi_effect")
                vocalEffect = if (effectInfo != null) SafeJsonObject.fromJsonString(effectInfo) else null
            }
        }

        audioEngine = VTCoreAudio()
        // The engine loads the instrumental at the latency manager's sample rate and buffer size.
        audioEngine!!.prepare(LatencyManager.sampleRate, channelCount, LatencyManager.bufferFrames, instrumentalPath, true)
        if (vocalPath != null && vocalEffect != null) {
            audioEngine!!.setVocalInputFile(vocalPath, vocalEffect.readFloat("mg"))
            EffectSettingsPanel.applySettings(vocalEffect, audioEngine!!)
        } else {
            EffectSettingsPanel.applySavedSettings(audioEngine!!)
        }
        if (AppConfig.isSoundcardEnabled()) {
            audioEngine?.setUseSoundCard()
        }
        // The measured latency is used, or 100 when none has been stored.
        val latency = AppConfig.getLocalConfig().readIntOr(LatencyMeasurer.LATENCY_KEY, 100)
        audioEngine?.setLatency(latency)
        // The engine stays paused until startRecording resumes it once the stream is connected.
        audioEngine?.pause()
        updateHeadsetView()
        val path = session.getRoom().url!!
        val uri = Uri.parse(path.replace("rtsp", "rtmp"))
        val pub = String.format(
            "%s://%s:%d/%s/%s",
            uri.scheme,
            uri.host,
            uri.port,
            uri.pathSegments[0],
            session.getCurrentTurn().entryId
        )

        if (session.getCurrentTurn().isSelfie) {
            // Selfie turns set up the camera 300 ms later on the handler. Errors are printed and
            // the stream is not retried.
            handler.postDelayed({
                try {
                    startSelfieStream(pub)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }, 300L)
        } else {
            // Audio-only turns mix the engine through an AudioMixer that reports completion, and
            // stream it over the same connection with streamListener, which starts recording on
            // connect.
            val synchronizer = AudioMixer(audioEngine, completionListener)
            audioStreamer = AudioRtmpStreamer(rtmpConnection, synchronizer, streamListener)
            synchronizer.start()
            audioStreamer!!.prepareAudio(131072, LatencyManager.sampleRate, true, false, true)
            audioStreamer!!.startStream(pub)
        }
        // Background music stops and an event is posted before music output is set from the
        // current musicOn value.
        BridgeToSuperpowered.stopPlayer()
        EventBus.getDefault().post("decrease_music_vol_as_singing")
        toggleMusic(false)
        handler.postDelayed(tickRunnable, 500L)
        // Each run updates playback and then reschedules itself through scheduleTick, about every
        // 100 ms. Exceptions are printed without breaking the loop. Once destroyed is true it
        // returns before rescheduling, which ends the loop.
        tickRunnable = Runnable {
            try {
                if (destroyed) {
                    return@Runnable
                }
                updatePlayback()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            scheduleTick()
        }
        // cmhView is found in setupLiveRoomView, so message polling starts only when that view
        // setup ran before this.
        if (cmhView != null) {
            startMessagePolling()
        }
    }

    /**
     * Clears earlier subscriptions so repeated calls do not stack timers. Messages load at once
     * and then every five minutes while logged in; otherwise the message view is hidden.
     */
    private fun startMessagePolling() {
        if (disposables == null) {
            disposables = CompositeDisposable()
        }
        disposables!!.clear()
        if (AppConfig.getCurrentProfile().loggedIn && isPublisherEnabled()) {
            loadMessages()
            disposables?.add(
                Observable.interval(5L, 5L, TimeUnit.MINUTES).applySchedulers().subscribe {
                    if (AppConfig.getCurrentProfile().loggedIn) {
                        Log.d("LiveRoom", "getListMess")
                        loadMessages()
                    }
                }
            )
        } else {
            cmhView?.setVisibility(View.GONE)
        }
    }

    /**
     * The camera waits for the surface. sourceType 0 gets a draggable 100x133 dp container, and
     * other types use the full-screen frame. On the first surfaceChanged, camera and stream are
     * set up after 100 ms, the stream starts 100 ms after that, and the mixer starts 500 ms after
     * setup.
     */
    fun startSelfieStream(urlString: String) {
        val mixer = AudioMixer(audioEngine, completionListener)
        mixer.prepare(LatencyManager.sampleRate, true, false, true)
        if (session.getCurrentTurn().song.sourceType == 0) {
            val view = fragment.selfieContainer()
            view.visibility = View.VISIBLE
            val layoutParams = view.layoutParams
            layoutParams.width = ViewUtils.dpToPx(100)
            layoutParams.height = ViewUtils.dpToPx(133)
            view.layoutParams = layoutParams
            selfieFrame = view.findViewById(R.id.frameSelfie)
            if (AppConfig.getSessionConfig().readFlag("mcPlaying")) {
                // When mcPlaying is set the container moves to the root width minus twice its own
                // width, clamped at 0. Example: root 1080 and container 300 give x 480.
                val width = rootView!!.width
                val x = (width - view.width * 2).toFloat()
                view.x = if (x < 0.0F) 0.0F else x
            }
            makeDraggable(view, "selfie")
        } else {
            selfieFrame = rootView!!.findViewById(R.id.frameSelfieFull)
        }
        selfieFrame!!.visibility = View.VISIBLE
        val context = rootView!!.context
        val selfieSurface = SurfaceView(context)
        selfieSurface.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        selfieFrame!!.addView(selfieSurface)
        // The selfie streamer shares the current connection and reports through streamListener, so
        // its connection success also triggers startRecording.
        selfieStreamer = SelfieRtmpStreamer(rtmpConnection, selfieSurface, streamListener)
        selfieReady = false
        selfieSurface.holder.setFormat(PixelFormat.TRANSPARENT)
        selfieSurface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                AppHelper.logError("selfie: surfaceChanged")
                if (selfieReady) {
                    return
                }
                selfieReady = true
                Handler().postDelayed({
                    try {
                        selfieStreamer!!.setAudioSource(mixer)
                        val sizes = selfieStreamer!!.getResolutionsFront()
                        val size = chooseCameraSizeOrDefault(sizes)
                        // Bitrate is four times the pixel count. Example: 480x360 gives 691200.
                        val bitrate = size.width * size.height * 4
                        AppHelper.logError(String.format("selfie camera: size = %d/%d", size.width, size.height))
                        // Width and height are passed swapped so the frame matches the camera's
                        // portrait output.
                        fitVideoToFrame(size.height, size.width, selfieFrame!!, 0.0F)
                        if (session.getCurrentTurn().song.sourceType == 0) {
                            fragment.selfieContainer().visibility = View.VISIBLE
                        }
                        selfieStreamer!!.setFrontCamera(true)
                        selfieStreamer!!.prepareVideo(size.width, size.height, 1.0F, 1.0F, 30, bitrate, false, 90)
                        Handler().postDelayed({
                            try {
                                // By this point stopPublishing may already have nulled the
                                // streamer, in which case the stream is not started.
                                if (selfieStreamer != null) {
                                    AppHelper.logError("selfie: startStream: $urlString")
                                    selfieStreamer!!.startStream(urlString)
                                }
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }, 100L)
                        handler.postDelayed({ mixer.start() }, 500L)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }, 100L)
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                AppHelper.logError("selfie: surfaceCreated, now start preview")
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                AppHelper.logError("selfie: surfaceDestroyed")
                // Losing the surface while a selfie stream exists stops all publishing, and any
                // error from that is ignored.
                if (selfieStreamer != null) {
                    try {
                        stopPublishing()
                    } catch (e: Throwable) {
                    }
                }
            }
        })
    }

    private fun isPublisherEnabled(): Boolean {
        return true
    }

    override fun isMusicEnabled(): Boolean {
        // The mic-out switch stores this as the speaker-out setting.
        return EffectSettingsPanel.isSpeakerOut()
    }

    /**
     * Any open effect panel is hidden first. The new panel is built on the current engine, sized
     * to half the root plus 45 dp, and slides up from the bottom. Tapping the cover saves the
     * settings before hiding.
     */
    fun showEffectPanel() {
        if (effectPanel != null) {
            hideEffectPanel()
        }
        val inflater = LayoutInflater.from(activity)
        val effectView = inflater.inflate(R.layout.view_effect_setting2, null)
        effectPanel = EffectSettingsPanel(activity, effectView, null, { hideEffectPanel() }, audioEngine)
        (rootView as ViewGroup).addView(effectView)
        val panelHeight = rootView!!.height / 2 + ViewUtils.dpToPx(45)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, panelHeight)
        params.gravity = Gravity.BOTTOM
        effectView?.layoutParams = params
        val anim = AnimationUtils.loadAnimation(activity, R.anim.anim_view_bottom_top)
        anim.setAnimationListener(EffectPanelAnimationListener(effectView))
        effectView.startAnimation(anim)
        fragment.setControlsVisible(false)
        val cover = rootView?.findViewById<View>(R.id.cover)
        cover?.visibility = View.VISIBLE
        cover?.setOnClickListener {
            effectPanel?.saveSettings()
            hideEffectPanel()
        }
    }

    /**
     * Same delayed removal and identity check as hideRecorderPanel. The panel's own root view is
     * removed when the animation ends.
     */
    fun hideEffectPanel() {
        fragment.setControlsVisible(true)
        val panel = effectPanel ?: return
        val panelView: View? = panel.rootView
        val anim = AnimationUtils.loadAnimation(activity, R.anim.anim_view_top_bottom)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                (rootView as ViewGroup).removeView(panelView)
                if (effectPanel === panel) {
                    effectPanel = null
                    rootView?.findViewById<View>(R.id.cover)?.visibility = View.GONE
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        panelView?.startAnimation(anim)
    }

    /**
     * Stops the engine's recording and encodes pcm.raw asynchronously while a dialog shows
     * progress. Callbacks may arrive off the main thread, so they update the dialog on the UI
     * thread. Example: progress 0.425 shows "encoding... 42.5". A missing or unreadable file only
     * shows a toast.
     */
    fun encodeRecording() {
        audioEngine?.stopRecording()
        val pcmPath = AppConfig.dataDir + "/pcm.raw"
        if (!FileUtils.exists(pcmPath)) {
            Toast.makeText(fragment.context, "Bad PCM file!", Toast.LENGTH_SHORT).show()
            return
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Encoding")
        builder.setMessage("encoding...")
        encodingDialog = builder.show()
        encoder = AacEncoder(object : AacEncoder.EncoderListener {
            override fun onProgress(progress: Float) {
                activity.runOnUiThread {
                    val percent = progress * 100
                    try {
                        encodingDialog?.setMessage(String.format("encoding... %.1f", percent))
                    } catch (e: Throwable) {
                    }
                }
            }

            override fun onSuccess(result: String?) {
                activity.runOnUiThread {
                    try {
                        encodingDialog?.setMessage("encoding DONE")
                    } catch (e: Throwable) {
                    }
                }
            }

            override fun onError(error: String?) {
                activity.runOnUiThread {
                    try {
                        encodingDialog?.setMessage(String.format("encoding error: %s", error))
                    } catch (e: Throwable) {
                    }
                }
            }
        })
        val header = intArrayOf(0, 0, 0, 0)
        // readWavInfo fills the four-int header. Its third value is passed to configure with the
        // sample rate.
        if (AacEncoder.readWavInfo(pcmPath, header)) {
            encoder.configure(LatencyManager.sampleRate, header[2])
            encoder.moveOutputFile(pcmPath)
            encoder.startAsync()
        } else {
            Toast.makeText(fragment.context, "Bad PCM file!", Toast.LENGTH_SHORT).show()
        }
    }

    fun startRecording() {
        // From here on, a disconnect of the current connection aborts the session.
        streamMode = stateRecording
        val recorderPath = AppConfig.dataDir + "/pcm.raw"
        // The previous take is deleted so the recording contains only this session.
        FileUtils.delete(recorderPath)
        audioEngine?.startRecording(recorderPath)
        audioEngine?.resume()

        lyricDisplay?.start()
        lyricVideo?.let {
            try {
                it.start()
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
        scheduleTick()

        // Runs on the UI thread because it changes view visibility.
        activity.runOnUiThread { switchToLyricView() }
    }

    private fun switchToLyricView() {
        progressView.visibility = View.GONE
        // Shows the lyric frame, which setupLiveRoomView left INVISIBLE for video songs.
        rootView?.findViewById<FrameLayoutAspect>(R.id.room_lyric_frame)?.visibility = View.VISIBLE
    }

    /**
     * Replaces any open recorder panel with a new one showing the current speaker-out state.
     * Changing the switch stores it and recomputes the headset effect. Done and a tap on the cover
     * both hide the panel without any other save step.
     */
    fun showRecorderPanel() {
        if (recorderPanel != null) {
            hideRecorderPanel()
        }
        val micOutEnabled = isMusicEnabled()
        recorderPanel = MicOutSettingView(activity, micOutEnabled, object : MicOutSettingView.MicOutListener {
            override fun onMicOutChanged(enabled: Boolean) {
                EffectSettingsPanel.setSpeakerOut(enabled)
                updateHeadsetView()
            }

            override fun onDone() {
                hideRecorderPanel()
            }
        })
        (rootView as ViewGroup).addView(recorderPanel)
        val panelHeight = rootView!!.height / 2 + ViewUtils.dpToPx(45)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, panelHeight)
        params.gravity = Gravity.BOTTOM
        recorderPanel?.layoutParams = params
        val anim = AnimationUtils.loadAnimation(activity, R.anim.anim_view_bottom_top)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                recorderPanel?.visibility = View.VISIBLE
            }

            override fun onAnimationStart(animation: Animation?) {
                recorderPanel?.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        recorderPanel?.startAnimation(anim)
        fragment.setControlsVisible(false)
        val cover = rootView?.findViewById<View>(R.id.cover)
        cover?.visibility = View.VISIBLE
        cover?.setOnClickListener { hideRecorderPanel() }
    }

    override fun turnDidFinish(roomSession: RoomController?, turn: QueueEntry?, status: Int) {
        // Acts only while singing and before any completion handling. When paused it destroys the
        // publisher now and marks shouldExit, so onResume closes the room; otherwise the room
        // closes at once.
        if (!destroyed && !songCompleted && isSinging()) {
            songCompleted = true
            if (isPaused()) {
                shouldExit = true
                activity.runOnUiThread { destroyPublisher() }
            } else {
                fragment.closeRoom()
            }
        }
    }

    override fun destroyPublisher() {
        // The receiver is unregistered on every call, before the destroyed check.
        if (micReceiver != null) {
            micReceiver.unregister()
        }
        if (destroyed) {
            return
        }
        // Teardown after the receiver runs once: stop publishing, mark destroyed, let the base
        // class clean up, then end message polling.
        stopPublishing()
        System.gc()
        destroyed = true
        super.destroyPublisher()
        AppHelper.logErrorWithTag(logTag, "destroyPublisher")
        disposables?.clear()
    }

    override fun hideWaitingView() {
        waitingView.visibility = View.GONE
    }

    /**
     * Releases everything publishing created and nulls each field, so calling it again skips what
     * is already gone. Lyric cleanup has its own try, so a failure there still lets the
     * connection, streamers and engine be released. The fragment is told publishing stopped on
     * every call.
     */
    fun stopPublishing() {
        try {
            if (registerSongView != null) {
                registerSongView?.reset()
                registerSongView = null
            }
            if (overlayController != null) {
                overlayController?.stop()
                overlayController = null
            }
            try {
                if (lyricDisplay != null) {
                    lyricDisplay?.reset()
                    lyricDisplay?.stop()
                    lyricDisplay = null
                }
                if (lyricVideo != null) {
                    lyricVideo!!.stopPlayback()
                    rootView?.findViewById<FrameLayout>(R.id.room_lyric_frame)?.removeAllViews()
                    lyricVideo = null
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            if (rtmpConnection != null) {
                // The connection is closed before the streamers stop, and the listeners' identity
                // checks then ignore callbacks from it.
                rtmpConnection?.close()
                rtmpConnection = null
            }
            if (audioStreamer != null) {
                audioStreamer?.stopStream()
                audioStreamer = null
            }
            if (selfieStreamer != null) {
                selfieStreamer!!.stopStream()
                selfieStreamer = null
            }
            fragment.onPublisherStopped()
            // The engine is kept in a local so the delayed release still reaches it after the
            // field is nulled.
            val audio = audioEngine
            if (audio != null) {
                audio.stop()
                // the effect processor is released shortly after the engine stops
                Handler().postDelayed({ audio?.destroyEffectProcessor() }, 50L)
                audioEngine = null
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * true flips musicOn and false keeps it. Either way the state is written to the session config
     * and applied as effect 6 property 1. On uses the saved "mv" value, 0.75 if none is saved, and
     * off uses 0.
     */
    override fun toggleMusic(toggle: Boolean) {
        if (toggle) {
            musicOn = !musicOn
        }
        AppConfig.getSessionConfig().putBoolean(musicOn, "music_on")
        if (musicOn) {
            val volume = EffectSettingsPanel.getSettings().readDoubleOr("mv", 0.75).toFloat()
            audioEngine?.setEffectProperty(6, 1, volume)
        } else {
            audioEngine?.setEffectProperty(6, 1, 0.0F)
        }
    }

    private class ControlPanelClickListener(private val publisher: LiveRoomPublisher) : View.OnClickListener {
        /**
         * Dispatches by view id to settings, the music toggle or closing the MC player. Other ids
         * and a null view do nothing.
         */
        override fun onClick(view: View?) {
            if (view != null && view.id == R.id.btn_setting) {
                publisher.openSettings()
            } else if (view != null && view.id == R.id.btn_sound) {
                publisher.toggleMusic(true)
            } else if (view != null && view.id == R.id.close_mc_player) {
                publisher.fragment.closeMcPlayer()
            }
        }
    }

    /**
     * Keeps the panel visible at both the start and the end of its slide-in.
     */
    private class EffectPanelAnimationListener(private val panelView: View) : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            panelView.visibility = View.VISIBLE
        }

        override fun onAnimationStart(animation: Animation?) {
            panelView.visibility = View.VISIBLE
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }
    }
}
