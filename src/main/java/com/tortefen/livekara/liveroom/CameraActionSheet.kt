/*
 * Shows a two-button sheet for turning the camera off or on and reports the choice to the caller.
 * newInstance stores a parent fragment and a callback on a new instance. onViewCreated wires each
 * button to a companion handler, which passes false (off) or true (on) to the callback if one was
 * set, then dismisses the sheet.
 */
package com.tortefen.livekara.liveroom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.util.ViewUtils
import app.base.BaseDialogFragment
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment

class CameraActionSheet : BaseDialogFragment() {
    /**
     * Set only through newInstance.
     */
    private var parentFragment: BaseFragment? = null
    private var handled: Boolean = false
    /**
     * This is set only by newInstance. An instance created any other way has no callback, and a
     * button click only dismisses the sheet.
     */
    private lateinit var onCallback: (Boolean) -> Unit

    /**
     * setStyle has to run here, before the dialog is built, for the theme to apply to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ReportDialogTheme)
        handled = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_sheet_mc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both listeners go through companion handlers that take the sheet as self, so the
        // callback check and dismiss are the same for both buttons.
        ViewUtils.findView(view, R.id.btn_mc_camera_off).setOnClickListener { onCameraOffClick(this, it) }
        ViewUtils.findView(view, R.id.btn_mc_camera_on).setOnClickListener { onCameraOnClick(this, it) }
    }

    companion object {
        /**
         * These fields live only on this object. A copy of the sheet that the fragment manager
         * rebuilds through the no-argument constructor starts without them, which is why the click
         * handlers check the callback before using it.
         */
        fun newInstance(parentFragment: BaseFragment, callback: (Boolean) -> Unit): CameraActionSheet {
            val s = CameraActionSheet()
            setParentFragment(s, parentFragment)
            setCallback(s, callback)
            return s
        }

        private fun setCallback(self: CameraActionSheet, value: (Boolean) -> Unit) {
            self.onCallback = value
        }

        private fun setParentFragment(self: CameraActionSheet, value: BaseFragment) {
            self.parentFragment = value
        }

        private fun onCameraOffClick(self: CameraActionSheet, view: View) {
            // The isInitialized check stops an unset lateinit callback from throwing, so the click
            // still dismisses the sheet.
            if (self::onCallback.isInitialized) self.onCallback.invoke(false)
            self.dismiss()
        }

        private fun onCameraOnClick(self: CameraActionSheet, view: View) {
            if (self::onCallback.isInitialized) self.onCallback.invoke(true)
            self.dismiss()
        }
    }
}
