/*
 * Shows the two choices as a plain list with no cancel button; a tap on a row calls the stored
 * callback with the row's position plus one, so the first row gives 1 and the second gives 2.
 */
package app.zalsatra

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.tortefen.mykara.R

/**
 * Asks whether to sing the live-room turn with the camera: reports 1 for with camera (selfie),
 * 2 for without.
 */
class SingSelfieDialog : DialogFragment() {
    /**
     * Set only by newInstance; while it is null, a tap just closes the dialog without reporting
     * anything.
     */
    private var callback: ((Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val choices = arrayOf(getString(R.string.g_sing_with_camera), getString(R.string.g_sing_without_camera))
        return AlertDialog.Builder(requireContext())
            .setItems(choices) { _, which -> callback?.invoke(which + 1) }
            .create()
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(host: Fragment, callback: (Int) -> Unit): SingSelfieDialog {
            val dialog = SingSelfieDialog()
            dialog.callback = callback
            return dialog
        }
    }
}
