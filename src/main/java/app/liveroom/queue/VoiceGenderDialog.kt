/*
 * Dialog with two choices from the action_sheet_hatthu layout, male and female voice buttons.
 * Either button passes the clicked view to the listener set through setCallback and then dismisses
 * the dialog, so the callback can only tell the choices apart by the view it receives, such as its
 * id. newInstance builds the dialog and keeps the parent fragment given to it.
 */
package app.liveroom.queue

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.ViewUtils
import app.base.BaseDialogFragment
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment

class VoiceGenderDialog : BaseDialogFragment() {

    private var parentF: BaseFragment? = null
    /**
     * Null until setCallback is called, and then a click only dismisses the dialog.
     */
    private var clickListener: View.OnClickListener? = null

    private fun onMaleClicked(view: View?) {
        this.clickListener?.onClick(view)
        this.dismiss()
    }

    private fun onFemaleClicked(view: View?) {
        this.clickListener?.onClick(view)
        this.dismiss()
    }

    companion object {

        fun newInstance(parentFragment: BaseFragment): VoiceGenderDialog {
            return VoiceGenderDialog().apply {
                parentF = parentFragment
            }
        }
    }

    fun setCallback(callback: View.OnClickListener) {
        this.clickListener = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Style 0 is the normal dialog style, with its look coming from ReportDialogTheme.
        setStyle(0, R.style.ReportDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.action_sheet_hatthu, container, false)
    }

    /**
     * Listeners are attached here because the buttons exist only once the layout has been
     * inflated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewUtils.findView(view, R.id.btn_giongnam).setOnClickListener(this::onMaleClicked)
        ViewUtils.findView(view, R.id.btn_giongnu).setOnClickListener(this::onFemaleClicked)
    }

}
