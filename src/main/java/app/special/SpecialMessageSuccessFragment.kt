/*
 * Shows the completion screen after a send, with the layout's default texts in state 1 and a
 * different title, image and texts in state 2. showCmhSuccess switches to state 2 and takes effect
 * only if it is called before onActivityCreated. The state number survives recreation through the
 * saved bundle, but the stored request does not. The Done button finishes the host activity.
 */
package app.special

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.model2.ShowRequest
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment

class SpecialMessageSuccessFragment : BaseFragment() {
    private var cmhMessage: ShowRequest? = null
    /**
     * 1 keeps the default screen and 2 swaps in the other texts; any other value behaves like 1.
     */
    private var state = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_special_mess_success, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A restored state overrides the default, so the state 2 texts return after the activity
        // is recreated.
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt("state", state)
        }
        // push the title below the status bar
        val lp = tvTitle.layoutParams as ConstraintLayout.LayoutParams
        lp.topMargin = ViewUtils.getStatusBarHeight(requireContext())
        tvTitle.layoutParams = lp

        requireView().findViewById<View>(R.id.btn_done).setOnClickListener {
            requireActivity().finish()
        }

        if (state == 2) {
            tvTitle.text = getString(R.string.send_cmh_title_fragment)
            requireView().findViewById<ImageView>(R.id.img_special_success).apply {
                setImageResource(R.drawable.ic_cmh_mess_success)
            }
            requireView().findViewById<TextView>(R.id.text1).apply {
                text = getString(R.string.mess_send_cmh_success)
            }
            requireView().findViewById<TextView>(R.id.text2).apply {
                text = getString(R.string.des_send_cmh_success)
            }
        }
    }

    /**
     * Only records the request and the state; the views change the next time onActivityCreated
     * runs.
     */
    fun showCmhSuccess(msMessageCMH: ShowRequest) {
        state = 2
        cmhMessage = msMessageCMH
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key that onActivityCreated reads back.
        outState.putInt("state", state)
    }

    companion object
}
