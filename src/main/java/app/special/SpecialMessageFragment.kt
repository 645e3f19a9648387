/*
 * Runs a paged screen for creating, receiving or replying to special chat messages. A caller must
 * call setMessages before the view is built, because setupViews reads the step and the components
 * only once, in onActivityCreated. setupViews uses them to pick the bottom bar, set up the Next
 * button and indicator, and feed the pager adapter. Sending checks the first component's text and
 * the current profile's free allowance, asks the user to confirm the cost when needed, and then
 * posts to the server. On success it pops the back stack and shows the success fragment, waiting
 * until onResume if the state is already saved.
 */
package app.special

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.model2.ChatMessage
import app.model2.ServerApi2
import v9.AppConfig
import app.util.LoadingDialog
import app.util.NetworkUtils
import app.util.ToastHelper
import com.tortefen.mykara.BaseApplication
import com.tortefen.mykara.R
import com.tortefen.mykara.collap.CustomViewPager
import com.tortefen.mykara.fragment.BaseFragment
import me.relex.circleindicator.CircleIndicator

class SpecialMessageFragment : BaseFragment() {
    private val specialMessages = mutableListOf<ChatMessage>()
    /**
     * One component per message, in the same order, each tagged with the current step; the pager
     * pages and confirmAndSend both read from this list.
     */
    private val components = mutableListOf<SpecialMessageComponent>()
    private lateinit var specialAdapter: SpecialPagerAdapter
    /**
     * Holds one of the STEP_ constants; it stays 0 until setMessages runs, and then no bottom-bar
     * branch matches, so all three bars keep their layout visibility.
     */
    private var step = 0
    /**
     * Set when a send succeeds after onSaveInstanceState, so the screen swap waits for onResume; a
     * fragment transaction on saved state would throw.
     */
    private var successPending = false

    /**
     * Pops the top back-stack entry synchronously, then shows the success screen; callers run it
     * only while state is not saved.
     */
    private fun showSuccessFragment() {
        requireActivity().supportFragmentManager.popBackStackImmediate()
        val event = SpecialMessageSuccessFragment()
        showFragment(event, false)
    }

    private fun setupViews() {
        loadingDialog = LoadingDialog(requireActivity())

        val viewNavCreate = requireView().findViewById<View>(R.id.view_bottom_nav_create)
        val viewNavReceive = requireView().findViewById<View>(R.id.view_bottom_nav_receive)
        val viewNavReply = requireView().findViewById<View>(R.id.view_bottom_nav_view_reply)

        // Exactly one bottom bar is visible for each known step; any other step value leaves all
        // three untouched.
        when (step) {
            STEP_CREATE -> {
                viewNavCreate.visibility = View.VISIBLE
                viewNavReceive.visibility = View.GONE
                viewNavReply.visibility = View.GONE
            }

            STEP_RECEIVE -> {
                viewNavCreate.visibility = View.GONE
                viewNavReceive.visibility = View.VISIBLE
                viewNavReply.visibility = View.GONE
            }

            STEP_REPLY -> {
                viewNavCreate.visibility = View.GONE
                viewNavReceive.visibility = View.GONE
                viewNavReply.visibility = View.VISIBLE
            }
        }

        val btnClose = requireView().findViewById<View>(R.id.btn_close)
        val btnGoBack = requireView().findViewById<View>(R.id.btn_go_back)
        val btnReceiveClose = requireView().findViewById<View>(R.id.btn_receive_close)
        val btnNext = requireView().findViewById<View>(R.id.btn_next)
        val pager = requireView().findViewById<CustomViewPager>(R.id.pager_special_mess)
        val btnSend = requireView().findViewById<View>(R.id.btn_send_special_mess)

        btnClose.setOnClickListener { requireActivity().finish() }
        btnGoBack.setOnClickListener { requireActivity().finish() }
        btnReceiveClose.setOnClickListener { requireActivity().finish() }
        // Moves forward one page and stops at the last component, so it never goes past the end.
        btnNext.setOnClickListener {
            if (pager.currentItem < components.size - 1) {
                pager.setCurrentItem(pager.currentItem + 1, true)
            }
        }

        // With zero or one page there is nothing to move to, so Next starts hidden; onPageSelected
        // keeps it in step after that.
        if (components.size <= 1) {
            NetworkUtils.hide(btnNext)
        }

        btnSend.setOnClickListener { confirmAndSend() }

        // set up the special message pager; paging is disabled while the keyboard is in use
        specialAdapter = SpecialPagerAdapter(requireActivity()) {
            pager.setPagingEnabled(!it)
        }
        // The adapter copies this list, so later changes to components need another setComponents
        // call to reach the pager.
        specialAdapter.setComponents(components)

        pager.adapter = specialAdapter
        val pagerIndicator = requireView().findViewById<CircleIndicator>(R.id.pager_special_mess_indicator)
        // Dots appear only for 2 to 15 pages; with 1 page or with 16 pages the indicator stays
        // hidden.
        if (components.size in 2..15) {
            pagerIndicator.setViewPager(pager)
            pagerIndicator.visibility = View.VISIBLE
        } else {
            pagerIndicator.visibility = View.GONE
        }

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            // With a count of 3, position 2 hides Next and positions 0 and 1 show it.
            override fun onPageSelected(position: Int) {
                if (position >= specialAdapter.count - 1) {
                    NetworkUtils.hide(btnNext)
                } else {
                    NetworkUtils.show(btnNext)
                }
            }

        })
    }

    /**
     * Only the first component's message is checked and sent, whatever page is on screen.
     */
    private fun confirmAndSend() {
        val msg = components[0].SpecialMessage

        // Rejects null, blank or over-100-character text; for example, 101 characters shows the
        // limit error and sends nothing.
        if (msg.message.isNullOrBlank() || msg.message.length > 100) {
            showErrorMessage(getString(R.string.special_cannot_more_than_character, 100))
            return
        }

        val cp = AppConfig.getCurrentProfile()
        // A positive free count sends at once; otherwise a dialog shows the diamond cost, cut to
        // an integer, and the receiver's name, and only OK sends.
        if (cp.user.postcardTotalFrees > 0) {
            // sending the message
            sendMessage(msg)
        } else {
            val builder = AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.dialog_send_special_mess, msg.effect.diamondsW.toInt(), msg.receiver.username))
                .setNegativeButton(R.string.cancel2, null)
                .setPositiveButton(R.string.ok) { _, _ ->
                    sendMessage(msg)
                }

            builder.create().show()
        }
    }

    /**
     * Checks the connection first; when offline a toast shows the network error and no request
     * goes out.
     */
    private fun sendMessage(msg: ChatMessage) {
        if (NetworkUtils.isOnline(BaseApplication.getInstance())) {
            showLoading()

            ServerApi2.sendPaidSpecialMessage(requireActivity(), msg,
                object : ServerApi2.StatusCallback {
                    override fun onResult(errCode: Int, errMsg: String?) {
                        hideLoading()
                        // Loading is already hidden, but the rest needs an attached fragment for
                        // getString and the fragment manager, so it stops if the fragment was
                        // detached during the request.
                        if (!isAdded) return

                        if (errMsg == null) {
                            // hide this fragment and show the success fragment
                            showSuccessMessage(getString(R.string.message_succeed))
                            // After the state is saved the screens are swapped on the next resume.
                            if (isStateSaved) successPending = true else showSuccessFragment()
                        } else {
                            showErrorMessage(errMsg)
                        }
                    }
                })
        } else {
            ToastHelper.showSuccessToast(requireActivity(), getString(R.string.message_network_error))
        }
    }

    /**
     * Completes a success that sendMessage had to defer.
     */
    override fun onResume() {
        super.onResume()
        if (successPending) {
            successPending = false
            // Posted, as the fragment manager is still moving its fragments to resumed here.
            requireView().post { if (isResumed) showSuccessFragment() else successPending = true }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_special_message, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the view exists; components and step must already be filled by setMessages.
        setupViews()
    }

    /**
     * Replaces any earlier messages and step, and each new component takes the new step as its
     * Type.
     */
    fun setMessages(msSpecialMessages: List<ChatMessage>, mstep: Int) {
        specialMessages.clear()
        components.clear()

        specialMessages.addAll(msSpecialMessages)
        step = mstep

        for (specialMessage in specialMessages) {
            components.add(SpecialMessageComponent(step, specialMessage))
        }
    }

    companion object {
        /**
         * These are the step values setMessages expects; the initial 0 matches none of them.
         */
        const val STEP_CREATE = 1
        const val STEP_RECEIVE = 2
        const val STEP_REPLY = 3
    }
}
