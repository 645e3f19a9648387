package com.tortefen.livekara.liveroom

import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.animation.Animation
import com.tortefen.mykara.R
import app.util2.HttpResponse
import app.util2.HttpTransfer
import app.image.ResultCallback
import kotlin.jvm.internal.Ref
import app.model2.ApiError
import app.model2.FeedCache
import app.model2.QueueEntry
import app.storage.MediaCache
import app.util.ToastHelper

class ImageOptions {

    // Shared callback that ignores the received list
    private object EmptyListHandler : (ArrayList<QueueEntry>) -> Unit {
        override fun invoke(list: ArrayList<QueueEntry>) {
            onListUpdated(list)
        }

        fun onListUpdated(list: ArrayList<QueueEntry>) {
        }
    }

    // ==================== CLASSES AUXILIARES ====================
    private class ShowViewListener(private val view: View) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
            view.visibility = View.VISIBLE
        }
        override fun onAnimationEnd(animation: Animation?) {
            view.visibility = View.VISIBLE
        }
        override fun onAnimationRepeat(animation: Animation?) {}
    }

    /**
     * The view is already gone when the callback runs. A null callback only hides the view.
     */
    private class HideViewCallbackListener(
        private val view: View,
        private val callback: (() -> Unit)?
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {
            view.visibility = View.GONE
            callback?.invoke()
        }
        override fun onAnimationRepeat(animation: Animation?) {}
    }

    private class NoOpAnimationListener : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {}
        override fun onAnimationRepeat(animation: Animation?) {}
    }

    /**
     * This always hides videoFrame, whatever triggered it.
     */
    private class HideViewAction(private val imageOptions: ImageOptions) : () -> Unit {
        fun hideView() {
            imageOptions.videoFrame.visibility = View.GONE
        }

        override fun invoke() {
            hideView()
        }
    }

    private class PlayerEventListenerA : FeedCache.FeedListener {
        override fun onLoaded() {}
        override fun onFailed() {}
    }

    private class PlayerEventListenerB : FeedCache.FeedListener {
        override fun onLoaded() {}
        override fun onFailed() {}
    }

    class VideoSurfaceCallback(
        private val imageOptions: ImageOptions,
        private val videoSurface: SurfaceView,
        private val url: Ref.ObjectRef<String>
    ) : SurfaceHolder.Callback {

        override fun surfaceCreated(holder: SurfaceHolder) {
        }

        /**
         * This can fire more than once for one surface. The isPlaying check keeps a running player
         * from getting a new surface and source. It throws if videoPlayer is null.
         */
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            imageOptions.getActivity().runOnUiThread {
                val newPlayer = imageOptions.videoPlayer!!
                if (!newPlayer.isPlaying) {
                    newPlayer.setSurface(videoSurface.holder.surface)
                    newPlayer.setOnVideoSizeChangedListener { width, height ->
                        imageOptions.setVideoSize(width, height)
                    }
                    // url is a shared reference, so the value held when the surface changes is
                    // played, not the one held at construction.
                    newPlayer.setDataSource(url.element)
                    newPlayer.play()
                }
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
        }
    }

    /**
     * This handles the ids sent by LiveRoomActionSheet's buttons. Any other id, or a null view,
     * does nothing.
     */
    private class ActionClickListener(private val imageOptions: ImageOptions) : View.OnClickListener {
        override fun onClick(v: View?) {
            when {
                v?.id == R.id.btn_setting -> {
                    imageOptions.openSettings()
                }
                v?.id == R.id.btn_sound -> {
                    imageOptions.showSoundOptions(true)
                }
                v?.id == R.id.become_mc -> {
                    imageOptions.mcController.becomeMc()
                }
                v?.id == R.id.close_mc_player -> {
                    imageOptions.mcController.closeMcPlayer()
                }
                v?.id == R.id.btn_effect -> {
                    imageOptions.showEffects()
                }
                v?.id == R.id.btn_news_board -> {
                    imageOptions.showMelmeVan()
                }
            }
        }
    }

    /**
     * This behaves the same as HideViewCallbackListener: the view is hidden before the callback
     * runs.
     */
    private class HideViewCallbackAltListener(
        private val view: View,
        private val callback: (() -> Unit)?
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {
            view.visibility = View.GONE
            callback?.invoke()
        }
        override fun onAnimationRepeat(animation: Animation?) {}
    }

    /**
     * The view is made visible at the start so it shows while animating, and set visible again at
     * the end.
     */
    private class ShowViewOnStartListener(private val view: View) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
            view.visibility = View.VISIBLE
        }
        override fun onAnimationEnd(animation: Animation?) {
            view.visibility = View.VISIBLE
        }
        override fun onAnimationRepeat(animation: Animation?) {}
    }

    private class AvatarLoadListener(private val imageOptions: ImageOptions) : ResultCallback {
        /**
         * Only a failed load produces a message, and a successful one is silent.
         */
        override fun onLoaded(error: ApiError?) {
            if (error != null) {
                ToastHelper.showSuccessToast(imageOptions.getActivity(), error.errorMessage)
            }
        }
    }
    private class FileDownloadListener(
        private val path: String,
        private val callback: (String?) -> Unit
    ) : HttpTransfer.TransferListener2 {
        override fun onSuccess(transfer: HttpTransfer?, response: HttpResponse?) {
            // A body of 100 * 1024 = 102400 bytes or less counts as a failure and yields null. On
            // success the callback gets the cache lookup result, which may itself be null.
            if (response != null && response.length > 100 * 1024) {
                MediaCache.saveBytes(response.bytes, 0, response.length, path)
                val cached = MediaCache.findCachedPathAbove(path, MediaCache.maxBufferSize)
                callback(cached)
            } else {
                callback(null)
            }
        }
        override fun onError(transfer: HttpTransfer?, error: String?) {
            callback(null)
        }
        override fun onProgress(transfer: HttpTransfer?, current: Int, total: Int) {
        }
    }

}
