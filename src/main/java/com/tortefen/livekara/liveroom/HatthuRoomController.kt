/*
 * Runs a one-song karaoke room for a bundled track, choosing the male or female file pair from a
 * session flag. As host it records the voice over decoded background music. As guest it plays back
 * through the engine in one of two modes set up in prepareAudioEngine. onStartRoom wires the room
 * listeners and builds the views with initViews then buildRoomView. It then creates the audio
 * engine and prepares it on a background thread, which ends by starting a handler-driven tick.
 * Each tick resyncs lyrics, moves the progress ring, rotates tips and detects the end of the song.
 * releaseResources nulls the engine, views and lyric player, so later ticks find nothing to drive.
 */
package com.tortefen.livekara.liveroom

import android.content.DialogInterface
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.model2.QueueEntry
import app.model2.Song
import app.json.SafeJsonObject
import v9.AppConfig
import app.util.ToastHelper
import app.util.ViewUtils
import app.util2.AppHelper
import app.util2.FileUtils
import app.avatar2.AvatarBinder
import app.system.LatencyMeasurer
import app.liveroom.RoomController
import dranoren.HeartFloater
import iter.ListUtils
import lyric.LyricView
import photoviewer.ArcProgressView
import tip.TipPagerAdapter
import com.tortefen.mykara.R
import me.relex.circleindicator.CircleIndicator
import vtech.com.livekara.audioeffect.VTCoreAudio
import java.util.Random

class HatthuRoomController(fragment: LiveRoomFragment) : BaseRoomController(fragment) {
    /**
     * Null before onStartRoom and again after releaseResources; every tick and control path checks
     * it before use.
     */
    private var audioEngine: VTCoreAudio? = null
    /**
     * Millisecond timestamp of the last tip change, set both by manual swipes and by auto-advance,
     * so a swipe restarts the 10 second wait.
     */
    var lastTipChangeTime: Long = 0

    /**
     * The same rate is passed to decodeAudioToRaw and to prepare, so the raw background file is
     * read at the rate it was written.
     */
    private val sampleRate = 44100
    private val channelCount = 2
    private var tipCount = 0
    /**
     * Index of the shown tip; it wraps to 0 once it reaches tipCount.
     */
    var tipIndex = 0
    /**
     * Starts on and is flipped only when updateMusic is called with toggle true.
     */
    private var musicOn = true
    /**
     * Read by initViews, buildRoomView, prepareAudioEngine and requestStop, so setGuest has to run
     * before onStartRoom.
     */
    private var isGuest = false
    private var isPlaying = false
    /**
     * Set once in onDestroy; afterwards ticks end and requestStop does nothing.
     */
    private var isDestroyed = false
    lateinit var song: Song
    private var isMaleSinger = true
    lateinit var micReceiver: MusicIntentReceiver
    lateinit var progressView: ProgressBar
    /**
     * Time of the last forced lyric resync; it is only updated when a resync actually happens.
     */
    private var lastLyricSyncTime: Long = 0
    private var lyricPlayer: LyricView? = null
    private var recordView: ArcProgressView? = null
    private var stopOnResume = false
    /**
     * The exit-confirmation or song-complete dialog currently shown; cleared on dismiss and
     * dismissed in onDestroy.
     */
    private var dialog: AlertDialog? = null
    /**
     * Non-null from showEffectPanel until the hide animation ends, so onBackPressed treats the
     * panel as open during the slide-out too.
     */
    var effectPanel: EffectSettingsPanel? = null

    /**
     * Clicking the overlay saves the panel's settings before it slides away, so changes are kept.
     */
    private fun closeEffectPanel(v: View) {
        effectPanel?.saveSettings()
        hideEffectPanelAnimated()
    }

    /**
     * The return inside try exits before scheduleTick, so the tick chain ends once destroyed. Any
     * other exception is only logged and the tick is still rescheduled, so one failing tick does
     * not stop the loop.
     */
    private fun runTick() {
        try {
            if (isDestroyed) return
            updatePlaybackState()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        scheduleTick()
    }

    /**
     * Runs on the background thread started in onStartRoom. It decodes the mp3 to bgmusic.pcm,
     * then prepares the engine in one of three ways. A guest with a sound card plays pcm.raw
     * alone. A guest without one plays the background file and mixes pcm.raw in at 0.7. A host
     * plays the background file and records into pcm.raw. Any failure posts a stop and hides the
     * loading bar.
     */
    private fun prepareAudioEngine(mp3: String) {
        try {
            val useSoundCard = AppConfig.isSoundcardEnabled()
            val bgPcmFile = String.format("%s/bgmusic.pcm", AppConfig.dataDir)
            FileUtils.deleteFile(bgPcmFile)
            VTCoreAudio.decodeAudioToRaw(mp3, bgPcmFile, sampleRate)
            val voicePcmFile = AppConfig.dataDir + "/pcm.raw"
            if (isGuest) {
                if (useSoundCard) {
                    audioEngine!!.prepare(sampleRate, channelCount, 512, voicePcmFile, false)
                } else {
                    audioEngine!!.prepare(sampleRate, channelCount, 512, bgPcmFile, false)
                    audioEngine!!.setVocalInputFile(voicePcmFile, 0.7f)
                }
            } else {
                // A host's earlier recording is deleted before startRecording writes a new one to
                // the same path.
                FileUtils.deleteFile(voicePcmFile)
                audioEngine!!.prepare(sampleRate, channelCount, 512, bgPcmFile, true)
                audioEngine!!.startRecording(voicePcmFile)
                audioEngine!!.captureVocal()
            }
            EffectSettingsPanel.applySavedSettings(audioEngine!!)
            if (useSoundCard) {
                audioEngine?.setUseSoundCard()
            }
            // Falls back to 100 when no measured latency is stored.
            val latency = AppConfig.getLocalConfig().readIntOr(LatencyMeasurer.LATENCY_KEY, 100)
            audioEngine?.setLatency(latency)

            // Passing false applies the current musicOn state without flipping it, which sets the
            // music volume on the freshly prepared engine.
            updateMusic(false)
            // Called on the background thread; resumePlayback itself posts the loading-bar hide to
            // the UI thread.
            resumePlayback()
        } catch (t: Throwable) {
            t.printStackTrace()
            // Some throwables carry no message, so the class description is used instead.
            val errorMsg = t.message ?: t.toString()
            onPlaybackError(errorMsg)
            activity.runOnUiThread {Runnable{hideLoadingAfterError()}.run()}
        }

    }

    // Keeps lyrics, progress ring and tips in step with the audio engine; called on every tick
    private fun updatePlaybackState() {
        if (!isDestroyed) {
            if (audioEngine != null) {
                val elapsed: Float? = audioEngine?.elapsed()
                val duration: Float? = audioEngine?.duration()
                // Resync is rate-limited to once per 3 s and only fires on more than 0.5 s drift.
                // For example, engine at 12.8 s and lyrics at 12.1 s give a 0.7 s drift, so the
                // lyrics jump to 12.8 s and the 3 s wait starts again.
                if (lyricPlayer != null && System.currentTimeMillis() - lastLyricSyncTime > 3000) {
                    val lyricTime = lyricPlayer!!.getTime()
                    if (Math.abs(elapsed!! - lyricTime) > 0.5) {
                        lyricPlayer?.setTime(elapsed)
                        lastLyricSyncTime = System.currentTimeMillis()
                    }
                }
                recordView?.setProgressRatio(elapsed!!, duration!!)
                // For a host, onSongComplete calls releaseResources, which nulls audioEngine, so
                // this branch is skipped on the next tick.
                if (audioEngine != null && audioEngine!!.EOF()) {
                    onSongComplete(0)
                }
                advanceTipIfDue()
                refreshRoomState()
            }
        }
    }

    private fun hideLoadingAfterError() {
        progressView.visibility = View.GONE
    }

    private fun hideLoadingBar() {
        progressView.visibility = View.GONE
    }

    /**
     * Called 50 ms after the engine is stopped in releaseResources, with the engine captured
     * before the field was nulled.
     */
    private fun destroyAudioEffects(vtengine: VTCoreAudio?) {
        if (vtengine != null) {
            vtengine.destroyEffectProcessor()
        }
    }

    /**
     * Reads elapsed time before releaseResources because that call nulls the engine. If returnHome
     * is set or under 3 s were sung, it leaves for karaoke after 100 ms. For example, 2.5 s sung
     * with returnHome false still leaves. Otherwise it returns to the parent screen.
     */
    private fun onExitConfirmed(returnHome: Boolean, dialog: DialogInterface, which: Int) {
        try {
            audioEngine?.stopRecording()
            var elapsedTime = 0.0f
            if (audioEngine != null) {
                val curState = audioEngine!!
                elapsedTime = curState.elapsed()
            }
            releaseResources()
            if (returnHome || elapsedTime < 3.0f) {
                // A Handler created this way posts to the current thread's looper, which here is
                // the thread running the dialog click.
                val h = Handler()
                h.postDelayed({Runnable { leaveRoom() }.run()}, 100)
            } else {
                finishToParent()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

    }

    private fun leaveRoom() {
        fragment.switchToKaraokeIfVisible()
    }

    private fun clearDialogOnDismiss(dialog: DialogInterface) {
        this.dialog = null
    }

    private fun leaveRoomAfterStop() {
        fragment.switchToKaraokeIfVisible()
    }

    /**
     * Voice turns are only logged here because this room has a single singer.
     */
    private fun onLyricVoiceTurn(voiceId: Int) {
        AppHelper.logError("lyric voice turn - duet only")
    }

    /**
     * Can be called from the preparing thread, so the stop is posted to the UI thread. The lyric
     * player is cleared first so no further lyric updates run.
     */
    fun onPlaybackError(error: String) {
        lyricPlayer?.reset()
        lyricPlayer = null
        activity.runOnUiThread { Runnable { requestStop(false, false) }.run() }
    }

    private fun openMoreMenu(v: View) {
        val sheet = LiveRoomActionSheet.newInstance(roomController, soundMode, fragment)
        sheet.setClickCallback(LiveRoomFragment.ActionClickListener(fragment))
        sheet.show(fragment.fragmentManager!!, "")
    }

    /**
     * The close button asks for confirmation and then returns home.
     */
    private fun onCloseClicked(v: View) {
        requestStop(true, true)
    }

    private fun onEffectClicked(v: View) {
        showEffectPanel()
    }

    /**
     * Only wired up for guests in initViews.
     */
    private fun onRegisterFrameClicked(v: View) {
        togglePlayPause()
    }

    private fun onRestartClicked(v: View) {
        restartSong()
    }

    /**
     * Hosts tap the record ring to stop. After confirmation, onExitConfirmed decides by elapsed
     * time where to go.
     */
    private fun onStopClicked(v: View) {
        requestStop(true, false)
    }

    /**
     * The flag is not used; routing is simply re-applied to the current engine, which may be null.
     */
    private fun onSoundCardChanged(hasSoundCard: Boolean) {
        EffectSettingsPanel.applySpeakerRouting(audioEngine)
    }

    private fun onContinueSinging(dialog: DialogInterface, which: Int) {
        try {
            finishToParent()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun clearResultDialog(dialog: DialogInterface) {
        this.dialog = null
    }

    private fun hideEffectPanelAfterClose() {
        hideEffectPanelAnimated()
    }

    /**
     * Expects audioEngine to be prepared already; both branches resume the engine and lyrics and
     * start the tick chain.
     */
    fun resumePlayback() {
        activity.runOnUiThread { Runnable { hideLoadingBar() }.run()}
        if (isGuest) {
            audioEngine?.resume()
            lyricPlayer?.start()
            scheduleTick()
        } else {
            audioEngine?.resume()
            lyricPlayer?.start()
            scheduleTick()
        }
        handler.postDelayed(tickTask, 500)
    }

    /**
     * Each part is stopped and then set to null, so calling this again skips parts already
     * released. The engine is stopped at once but its effect processor is destroyed 50 ms later on
     * this thread's looper, through a local copy because the field is cleared first.
     */
    fun releaseResources() {
        try {
            if (recordView != null) {
                recordView!!.reset()
                recordView = null
            }
            if (heartFloater != null) {
                val curState = heartFloater!!
                curState.stop()
                heartFloater = null
            }
            if (lyricPlayer != null) {
                lyricPlayer!!.reset()
                lyricPlayer!!.stop()
                lyricPlayer = null
            }
            if (audioEngine != null) {
                val curInstance = audioEngine!!
                curInstance.stop()
                audioEngine = null
                val h = Handler()
                h.postDelayed({Runnable { destroyAudioEffects(curInstance) }.run()}, 50)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

    }

    /**
     * Needs frameContent from initViews. Guests get the guide hidden and a pause icon, matching
     * isPlaying being true from initViews. The lyric view takes the song set in onStartRoom. Tips
     * start on a random page.
     */
    override fun buildRoomView() {
        val inflater = LayoutInflater.from(activity)
        val contentView = inflater.inflate(R.layout.fragment_hatthu_room_content, null)
        if (isGuest) {
            contentView.findViewById<View>(R.id.hatthu_guide).visibility = View.GONE
            val frame = frameContent!!.findViewById<View>(R.id.register_song_frame)
            val btnStart = frame.findViewById<View>(R.id.btn_play) as ImageView
            btnStart.setImageResource(R.drawable.pause)
        }
        val hostNameView = contentView.findViewById<View>(R.id.host_username) as TextView
        val currentUser = AppConfig.getCurrentProfile().user
        hostNameView.text = currentUser.username
        val avatarFrame = contentView.findViewById<View>(R.id.avatar_frame) as FrameLayout
        val frameAnim = AvatarBinder.setupAvatarFrame(contentView!!.context, currentUser, avatarFrame)
        // -1 is Animation.INFINITE, so the avatar frame animation loops.
        frameAnim?.repeatCount = -1
        val lyricFrame = contentView.findViewById<FrameLayout>(R.id.room_lyric_frame)
        lyricFrame?.visibility = View.VISIBLE
        lyricPlayer = LyricView(activity, lyricFrame, song) { voiceTurn -> onLyricVoiceTurn(voiceTurn) }
        frameContent?.findViewById<View>(R.id.btn_more)?.setOnClickListener { v -> openMoreMenu(v) }
        val mainFrame = frameContent!!.findViewById<View>(R.id.room_content_frame) as FrameLayout
        mainFrame.addView(contentView)
        heartFloater = HeartFloater(mainFrame)
        heartFloater?.start()
        contentView.findViewById<View>(R.id.btn_close)?.setOnClickListener { v -> onCloseClicked(v) }
        val tipIndicator = contentView.findViewById<CircleIndicator>(R.id.pager_indicator)
        val tipAdapter = TipPagerAdapter()
        val tipOptions = arrayOf(fragment.getString(R.string.tip_1_0), fragment.getString(R.string.tip_2_0), fragment.getString(R.string.tip_2_1), fragment.getString(R.string.tip_3), fragment.getString(R.string.tip_4))
        val tips = ListUtils.toArrayList(tipOptions)
        tipCount = tips.size
        // nextInt(5) gives 0 to 4.
        tipIndex = Random().nextInt(tipCount)
        lastTipChangeTime = System.currentTimeMillis()
        tipAdapter.setTips(tips)
        val pagerView = contentView.findViewById<View>(R.id.tips_frame).findViewById<ViewPager>(R.id.pager_tips)
        pagerView.adapter = tipAdapter
        // Set before the listener is added, so this first selection does not reach onPageSelected.
        pagerView.setCurrentItem(tipIndex, false)
        tipIndicator.setViewPager(pagerView)
        pagerView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position : Int) {
                tipIndex = position
                lastTipChangeTime = System.currentTimeMillis()
            }

        })
    }

    /**
     * Guests leave straight away. Hosts either get a confirmation dialog or, without one, stop
     * recording, release everything and then leave or return to the parent. Exceptions are logged
     * and swallowed.
     */
    fun requestStop(showConfirmation: Boolean, returnHome: Boolean) {
        try {
            if (isDestroyed) return
            if (isGuest) {
                fragment.switchToKaraokeIfVisible()
            } else {
                if (showConfirmation) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(R.string.room_exit_confirmation_title)
                    builder.setMessage(R.string.room_stop_singing_back_listener)
                    builder.setPositiveButton(R.string.ok) { dialog, which -> onExitConfirmed(returnHome, dialog, which) }
                    builder.setNegativeButton(R.string.cancel) { d, w -> onCancelClicked(d, w) }
                    builder.setOnDismissListener {  dialog-> clearDialogOnDismiss(dialog) }
                    this.dialog = builder.show()
                } else {
                    // Recording has to stop here, before releaseResources nulls the engine.
                    audioEngine?.stopRecording()
                    releaseResources()
                    if (returnHome) {
                        val h = Handler()
                        h.postDelayed({Runnable { leaveRoomAfterStop() }.run()}, 100)
                    } else {
                        finishToParent()
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

    }

    private fun onCancelClicked(dialogInterface: DialogInterface, i: Int) {}

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (stopOnResume) {
            fragment.switchToKaraokeIfVisible()
        }
    }


    override fun onRoomStopped() {
    }

    override fun onTurnChanged(room: RoomController?, q: QueueEntry?, turnIndex: Int) {
    }

    override fun onTurnRemoved(room: RoomController?, q: QueueEntry?, turnIndex: Long) {
        AppHelper.logErrorWithTag(logTag, "turnDidRemove")
    }


    fun finishToParent() {
        fragment.switchToMcSoloLater()
    }

    /**
     * Advances one tip every 10 s and wraps. For example, with 5 tips an index of 4 becomes 5 and
     * then 0. The animated page change also reaches onPageSelected, which sets the timestamp
     * again.
     */
    fun advanceTipIfDue() {
        val now = System.currentTimeMillis()
        if (now - lastTipChangeTime >= 10000) {
            lastTipChangeTime = now
            tipIndex++
            if (tipIndex >= tipCount) tipIndex = 0
            val pager = frameContent!!.findViewById<View>(R.id.tips_frame).findViewById<ViewPager>(R.id.pager_tips)
            pager.setCurrentItem(tipIndex, true)
        }
    }

    /**
     * Guests loop the song by restarting the engine. Hosts release everything first, then show the
     * completion dialog.
     */
    fun onSongComplete(playbackMode: Int) {
        AppHelper.logErrorWithTag(logTag, "_onSongComplete")
        if (!isDestroyed) {
            if (isGuest) {
                audioEngine?.restart()
            } else {
                releaseResources()
                showSongCompleteDialog(playbackMode)
            }
        }
    }

    /**
     * Reuses frameContent if it is already inflated. Guests get a plain progress ring that toggles
     * play and pause, plus a visible restart button. Hosts get a ring with two record frames that
     * stops on tap, and restart is hidden. The headset receiver is registered here and
     * unregistered in onDestroy. The bundled files are copied synchronously before the engine is
     * prepared.
     */
    override fun initViews() {
        if (frameContent == null) {
            val inflater = LayoutInflater.from(activity)
            frameContent = inflater.inflate(R.layout.fragment_live_hatthu, null) as FrameLayout
        }
        progressView = frameContent!!.findViewById<View>(R.id.progressBar) as ProgressBar
        frameContent?.findViewById<View>(R.id.effect)?.setOnClickListener { v -> onEffectClicked(v) }

        val registerFrame = frameContent?.findViewById<FrameLayout>(R.id.register_song_frame)

        if (isGuest) {
            isPlaying = true
            recordView = ArcProgressView(registerFrame, false)
            registerFrame!!.setOnClickListener { v ->onRegisterFrameClicked(v) }
            frameContent!!.findViewById<View>(R.id.restart).setOnClickListener {v->onRestartClicked(v) }
        } else {
            val frames = ListUtils.toArrayList(arrayOf(R.drawable.hatthu_record1, R.drawable.hatthu_record2))
            recordView = ArcProgressView(registerFrame, frames, true)
            registerFrame!!.setOnClickListener { v -> onStopClicked(v) }
            frameContent!!.findViewById<View>(R.id.restart).visibility = View.GONE
        }

        micReceiver = MusicIntentReceiver()
        micReceiver.listener = MusicIntentReceiver.HeadsetStateListener { hasSoundCard ->onSoundCardChanged(hasSoundCard) }
        micReceiver.register(activity)
        copyHatthuAssets()
    }

    /**
     * Copies each asset only if it is missing, so an existing file is never overwritten. Both
     * voice versions are copied whichever one is selected.
     */
    fun copyHatthuAssets() {
        val files = arrayOf("hatthu_nam.json", "hatthu_nam.mp3", "hatthu_nu.json", "hatthu_nu.mp3")
        val dataDir = AppConfig.dataDir
        for (name in files) {
            if (!FileUtils.exists(dataDir, name)) {
                FileUtils.createFile(dataDir, name)
                val reader = FileUtils.openAsset(name)
                FileUtils.copyStream(reader.openStream(), 0, reader.size(), dataDir, name)
            }
        }
    }

    /**
     * Needs the register frame from initViews. On resume the lyric time is set from the engine so
     * the lyrics pick up where the audio is.
     */
    fun togglePlayPause() {
        val frame = frameContent?.findViewById<FrameLayout>(R.id.register_song_frame)
        val btnPlay = frame!!.findViewById<View>(R.id.btn_play) as ImageView
        if (isPlaying) {
            btnPlay.setImageResource(R.drawable.play)
            isPlaying = false
            audioEngine?.pause()
            // reset, unlike stop, keeps the lyric's handler, so start can tick again on resume.
            lyricPlayer?.reset()
        } else {
            btnPlay.setImageResource(R.drawable.pause)
            isPlaying = true
            audioEngine?.resume()
            audioEngine?.elapsed()?.let { lyricPlayer?.setTime(it) }
            lyricPlayer?.start()
        }
    }

    /**
     * Releases everything first so the restarted room begins with no old engine or views.
     */
    fun restartSong() {
        releaseResources()
        fragment.restartRoom()
    }

    /**
     * Each tick runs about 100 ms after the previous one finishes.
     */
    fun scheduleTick() {
        if (handler != null) {
            handler.postDelayed(tickTask, 100)
        }
    }

    /**
     * Order matters. The song must exist before buildRoomView builds the lyric view. initViews
     * must run before buildRoomView because it creates frameContent. tickTask is assigned before
     * the preparing thread, which ends by scheduling it. The loading bar stays visible until
     * resumePlayback hides it.
     */
    override fun onStartRoom() {
        song = Song()
        // Defaults to the male version when the flag is unset.
        isMaleSinger = AppConfig.getSessionConfig().readFlagOr("hatthu_nam", true)
        val musicFile: String
        val lyricFile: String
        if (isMaleSinger) {
            musicFile = AppConfig.dataDir + "/hatthu_nam.mp3"
            lyricFile = AppConfig.dataDir + "/hatthu_nam.json"
        } else {
            musicFile = AppConfig.dataDir + "/hatthu_nu.mp3"
            lyricFile = AppConfig.dataDir + "/hatthu_nu.json"
        }
        this.song.source = musicFile
        this.song.xml = lyricFile
        this.song.name = fragment.getString(R.string.hatthu_title)
        this.song.duration = 60.0
        tickTask = Runnable { runTick() }
        this.setKeepAlive(true)

        // Link to the current room controller from AppConfig
        val currentRoomSdk = AppConfig.getLiveRoomController()
        this.attachRoom(currentRoomSdk)

        roomController.setChatListener(null)
        roomController.setRoomEventListener(roomEventListener())
        roomController.setMemberListener(memberListener())
        roomController.setTurnListener(turnListener())

        this.initViews()
        this.buildRoomView()
        AppHelper.logErrorWithTag(logTag, "startHatThu")
        AppConfig.getSessionConfig().putBoolean(true, "music_on")

        setMicEnabled(false)

        // The headphone tip is shown only to hosts and only while the headset flag is unset.
        if (!AppConfig.getSessionConfig().readFlag("headset") && !isGuest) {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.headphone_recommend2))
        }

        progressView.visibility = View.VISIBLE
        audioEngine = VTCoreAudio()

        // Decoding and preparing run off the calling thread; the results come back through
        // resumePlayback or onPlaybackError.
        val prepareThread = Thread( Runnable {prepareAudioEngine(musicFile) })
        prepareThread.start()
        handler = Handler()
    }


    fun setGuest(isGuest: Boolean) {
        this.isGuest = isGuest
    }

    /**
     * Dismisses any dialog and releases resources before isDestroyed is set, then calls the base
     * teardown.
     */
    override fun onDestroy() {
        micReceiver.unregister()
        if (!isDestroyed) {
            if (dialog != null) {
                dialog!!.dismiss()
                dialog = null
            }
            releaseResources()
            System.gc()
            isDestroyed = true
            super.onDestroy()
            AppHelper.logErrorWithTag(logTag, "destroyPublisher")
        }
    }

    /**
     * Always consumes the back press. An open panel is hidden unless its help is showing;
     * otherwise the exit confirmation opens.
     */
    override fun onBackPressed():Boolean {
        if (effectPanel != null) {
            if (!effectPanel!!.isHelpShown()) {
                hideEffectPanelAnimated()
            }
            return true
        }
        requestStop(true, true)
        return true
    }

    /**
     * When music is on, the volume comes from the saved effect config's "mv" value. It defaults to
     * 0.75 if the key is absent and to 0.5 if the file is missing. When music is off, the volume
     * is set to 0.
     */
    override fun updateMusic(toggle: Boolean) {
        if (toggle) musicOn = !musicOn
        AppConfig.getSessionConfig().putBoolean(musicOn, "music_on")
        if (musicOn) {
            val cfgJson = FileUtils.readText(AppConfig.dataDir, EffectSettingsPanel.getConfigFileName())
            var musicVolume = 0.5f
            if (cfgJson != null) {
                val curConfig = SafeJsonObject.fromJsonString(cfgJson)
                musicVolume = curConfig.readDoubleOr("mv", 0.75).toFloat()
            }
            audioEngine?.setEffectProperty(6, 1, musicVolume)
        } else {
            audioEngine?.setEffectProperty(6, 1, 0f)
        }
    }


    /**
     * The mode argument is not used. Continue returns to the parent screen, and dismissing clears
     * the dialog field.
     */
    fun showSongCompleteDialog(playbackMode: Int) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.congrat_song_complete_title)
        builder.setMessage(R.string.hatthu_congratulations)

        builder.setPositiveButton(fragment.getString(R.string.btn_continue)) { dialog, which -> onContinueSinging(dialog, which) }
        builder.setOnDismissListener { dialog-> clearResultDialog(dialog) }
        this.dialog = builder.show()
    }

    /**
     * Panel height is half of frameContent's height plus 45 dp converted to pixels. For example, a
     * 1600 px frame gives 800 px plus that value. The overlay becomes visible, and clicking it
     * saves the settings and closes the panel.
     */
    fun showEffectPanel() {
        if (effectPanel != null) {
            hideEffectPanelAnimated()
        }
        val inflater = LayoutInflater.from(activity)
        val panelContent = inflater.inflate(R.layout.view_effect_setting2, null)
        effectPanel = EffectSettingsPanel(activity, panelContent, null, {this.hideEffectPanelAfterClose()}, audioEngine)
        val rootLayout = frameContent as ViewGroup
        rootLayout.addView(panelContent)

        val panelHeight = (frameContent!!.height / 2) + ViewUtils.dpToPx(45)
        val lParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, panelHeight)
        lParams.gravity = Gravity.BOTTOM
        panelContent?.layoutParams = lParams

        val slideUpAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_view_bottom_top)
        slideUpAnim.setAnimationListener(VisibleOnAnimationListener(panelContent))
        panelContent!!.startAnimation(slideUpAnim)

        val overlayView = frameContent?.findViewById<View>(R.id.cover)
        overlayView?.visibility = View.VISIBLE
        overlayView?.setOnClickListener { v-> closeEffectPanel(v) }
    }

    /**
     * The view removal, clearing effectPanel and hiding the overlay all wait for the slide-down
     * animation to end.
     */
    fun hideEffectPanelAnimated() {
        if (effectPanel == null) return
        val panelView = effectPanel?.rootView
        val fadeAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_view_top_bottom)
        fadeAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                val rootLayout = frameContent as ViewGroup
                rootLayout.removeView(effectPanel?.rootView)
                effectPanel = null
                val overlayView = frameContent?.findViewById<View>(R.id.cover)
                overlayView?.visibility = View.GONE
            }
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
        })

        panelView?.startAnimation(fadeAnim)
    }

    /**
     * Sends the settings button to showSettings and the sound button to updateMusic(true), which
     * flips music on or off.
     */
    private class EffectMenuClickListener(private val controller: HatthuRoomController) : View.OnClickListener {
        override fun onClick(v: View?) {
            if (v?.id == R.id.btn_setting) {
                controller.showSettings()
            } else if (v?.id == R.id.btn_sound) {
                controller.updateMusic(true)
            }
        }
    }

    /**
     * Makes the view visible both when the slide-in starts and when it ends.
     */
    private class VisibleOnAnimationListener(private val view: View): Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation?) {
            view.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(animation: Animation?) {
            view.visibility = View.VISIBLE
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }
    }
}
