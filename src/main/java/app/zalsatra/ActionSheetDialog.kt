package app.zalsatra

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.tortefen.mykara.R

/**
 * Sheet shown before singing a live-room turn in testing: reports 1 to sing with the sound card
 * off, 2 with it on, 3 to open the tips.
 */
class ActionSheetDialog : DialogFragment() {
    private var callback: ((Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val choices = arrayOf(getString(R.string.g_soundcard_off), getString(R.string.g_soundcard_on), getString(R.string.tip))
        return AlertDialog.Builder(requireContext())
            .setItems(choices) { _, which -> callback?.invoke(which + 1) }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(host: Fragment, callback: (Int) -> Unit): ActionSheetDialog {
            val dialog = ActionSheetDialog()
            dialog.callback = callback
            return dialog
        }
    }
}
