/*
 * Binds the fragment's live stream player to a SurfaceView once the view's surface exists.
 * Creation of the surface starts playback on the UI thread, and each size or format change
 * re-applies overlay ordering and a transparent pixel format. Destruction of the surface does
 * nothing here.
 */
package com.tortefen.livekara.liveroom

import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView

class VideoSurfaceCallback(
    private val videoSurface: SurfaceView,
    private val fragment: LiveRoomFragment,
    private val url: String
) : SurfaceHolder.Callback {
    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        // requireActivity throws IllegalStateException if the fragment is not attached, and in
        // that case playback is never posted.
        fragment.requireActivity().runOnUiThread {
            startVideoPlayback(
                fragment,
                videoSurface,
                url
            )
        }
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Places the video surface above other surfaces but below the window, and the transparent
        // format lets the views behind it show through.
        videoSurface.setZOrderMediaOverlay(true)
        videoSurface.holder.setFormat(PixelFormat.TRANSPARENT)
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {}
    /**
     * Steps run in order: the surface is attached, the URL is set as the data source, the player
     * is started, and then the gain is set. Each !! throws NullPointerException if
     * getMcLiveStreamPlayer returns null at that moment.
     */
    private fun startVideoPlayback(
        fragment: LiveRoomFragment,
        videoSurface: SurfaceView,
        url: String
    ) {
        val surface = videoSurface.holder.surface
        fragment.getMcLiveStreamPlayer()!!.setSurface(surface)
        fragment.getMcLiveStreamPlayer()!!.dataSource = url
        fragment.getMcLiveStreamPlayer()!!.start()
        fragment.getMcLiveStreamPlayer()!!.setAudioGain(9f, 0.9f)
    }
}
