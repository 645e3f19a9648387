/*
 * Lets the user pick messaging time slots for a ShowRequest, prices the choice against free
 * allowances and sends it. loadTimeSlots fetches sessions, groups them by processTime and fills
 * components behind one section row. The adapter toggles isSelected on these components and calls
 * updateSelection, which rebuilds selectedSlots and the paid cost. confirmPost turns the selection
 * into a dialog showing the free and paid split, and its OK button calls postMessage. setMsMessage
 * has to run before postMessage because msMessageCMH is lateinit.
 */
package app.messaging

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import adapter.BaseRecyclerFragment
import app.model2.ChatSession
import app.model2.ServerApi2
import app.model2.ShowRequest
import v9.AppConfig
import app.special.SpecialMessageSuccessFragment
import app.util.ViewUtils
import com.tortefen.mykara.R
import app.util.NetworkUtils

class TimeSlotFragment : BaseRecyclerFragment() {

    /**
     * Rows handed to the adapter. updateSelection and countSelected read isSelected here, so they
     * rely on the adapter holding these same component objects.
     */
    private val components = ArrayList<TimeSlotComponent>()
    private lateinit var adapterTimeSlot: TimeSlotAdapter
    /**
     * Filled only by updateSelection, in components order; postMessage sends this list and
     * confirmPost prices it.
     */
    private val selectedSlots = ArrayList<ChatSession>()
    /**
     * Diamonds of the selected slots beyond the first cmhTotalFrees, shown truncated on the
     * payment label.
     */
    private var selectedCost = 0.0
    private lateinit var msMessageCMH: ShowRequest

    /**
     * Appends to components without clearing them, so loadData and refreshData clear first. When
     * offline, it skips the request and shows the offline state.
     */
    private fun loadTimeSlots() {
        showContent()
        val context = requireContext()
        if (NetworkUtils.isNetworkAvailable(context)) {
            showLoading()
            val activity = requireActivity()
            ServerApi2.loadMessageInfo(activity, object : ServerApi2.ResultCallback {
                override fun onSuccess(status: Int, data: Any?) {
                    hideLoading()
                    ViewUtils.findSwipeRefreshLayout(view, R.id.srl_content).isRefreshing = false
                    if (data is ArrayList<*>) {
                        // LinkedHashMap keeps the first-seen order of processTime keys; for
                        // example, sessions with processTime A, B, A come out as A, A, B.
                        val groups = LinkedHashMap<Long, ArrayList<ChatSession>>()
                        data.let {
                            // An empty list shows the empty state; a response that is not a list
                            // only hides the loading indicators.
                            if (it.size > 0) {
                                for (item in it) {
                                    if (item is ChatSession) {
                                        var list = groups[item.processTime]
                                        if (list == null) {
                                            list = ArrayList<ChatSession>()
                                            groups[item.processTime] = list
                                        }
                                        list.add(item)
                                    }
                                }
                                // The single section row has no ChatSession and comes before every
                                // slot.
                                components.add(TimeSlotComponent(TimeSlotComponent.TYPE_SECTION_DAY, null, 0))
                                for (timeSlots in groups.keys) {
                                    if (groups[timeSlots] != null) {
                                        val list = groups[timeSlots] ?: emptyList()
                                        for (item in list) {
                                            val candidate = TimeSlotComponent(TimeSlotComponent.TYPE_TIME_SLOT, item)
                                            components.add(candidate)
                                        }
                                    }
                                }
                                adapterTimeSlot.replaceItems(components)
                            } else {
                                showEmpty()
                            }
                        }
                    }

                }

                override fun onError(status: Int, message: String?) {
                    hideLoading()
                    ViewUtils.findSwipeRefreshLayout(view, R.id.srl_content).isRefreshing = false
                    showErrorMessage(message)
                }
            })
        } else {
            showOffline()
        }
    }

    private fun confirmPost() {
        // The count comes from flags on components, while the cost comes from selectedSlots, which
        // updateSelection keeps in step.
        val total = countSelected()
        if (total == 0) {
            showErrorMessage(getString(R.string.error_cmh_no_time_slot_selected))
            return
        }
        var sumCost = selectedSlots.sumOf { it.diamonds }
        var totalFree = 0
        val profile = AppConfig.getCurrentProfile().user

        val message: String?
        if (profile.cmhTotalFrees > 0) {
            for (i in selectedSlots) {
                sumCost -= i.diamonds
                totalFree++
                if (totalFree == profile.cmhTotalFrees) {
                    break
                }
            }
            if (sumCost > 0) {
                message = String.format(getString(R.string.cmh_you_will_use_free_send_spend), totalFree, sumCost)
            }
            else {
                message = String.format(getString(R.string.cmh_you_will_use_free), totalFree)
            }
        }
        else {
            message = String.format(getString(R.string.cmh_you_will_spend), sumCost)
        }

        val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        // Only OK goes on to postMessage; the empty Cancel handler just lets the dialog close.
        builder.setTitle(getString(R.string.warning)).setMessage(message).setPositiveButton(getString(R.string.ok)) {
            dialog, which -> postMessage()
        }.setNegativeButton(getString(R.string.cancel))
            {
                    dialog, which ->

            }
        builder.show()

    }

    override fun loadData() {
        isLoading = false
        components.clear()
        loadTimeSlots()

        val tvSelectFree = ViewUtils.findTextView(view, R.id.btn_create_cmh2)
        val tvSelectPayment = ViewUtils.findTextView(view, R.id.btn_create_cmh1)
        val info = AppConfig.getCurrentProfile().user
        // Subscribers see cmhTotalFrees, with a separate text at zero. Others see cmhFrees, and
        // the free label is hidden when that is zero.
        if (info.isSubscriptionActive) {

            if (info.cmhTotalFrees == 0) {
                tvSelectFree.text = getString (R.string.post_cmh_free_left_nomore)
            }
            else {
                tvSelectFree.text = getString (R.string.post_cmh_free_left, info.cmhTotalFrees)
            }

        }
        else {
            if (info.cmhFrees > 0) {
                tvSelectFree.text = getString(R.string.post_cmh_free_left, info.cmhFrees)
            } else {
                tvSelectFree.visibility = View.GONE
            }
        }
        // toInt truncates, so a cost of 7.9 shows as 7.
        tvSelectPayment.text = getString(R.string.post_cmh, selectedCost.toInt())

        ViewUtils.findView(view, R.id.bntPostMessage).setOnClickListener {
            confirmPost()
        }
    }

    override fun setupViews() {
        // Every selection change from the adapter recomputes selectedSlots, the cost and both
        // labels.
        adapterTimeSlot = TimeSlotAdapter {
            updateSelection()
        }
        adapterTimeSlot.activity = requireActivity()
        val swipeRefresh = ViewUtils.findSwipeRefreshLayout(view, R.id.srl_content)
        // Swiping is disabled; the load callbacks still reset isRefreshing.
        swipeRefresh.isEnabled = false
        val rv = ViewUtils.findRecyclerView(view, R.id.rv_content)
        rv.adapter = adapterTimeSlot
        rv.layoutManager = LinearLayoutManager(requireContext())
        setupInfiniteScroll()

        // With 80dp of bottom padding and clipToPadding off, the last rows scroll into the padded
        // area instead of being clipped.
        rv.setPadding(0, 0, 0, ViewUtils.dpToPx(80))
        rv.clipToPadding = false
        setTitle(getString(R.string.send_cmh_title_fragment))
    }

    /**
     * Left empty because loadTimeSlots gets the whole list in one request.
     */
    override fun loadNextPage() {
    }

    /**
     * Reloads the rows but leaves selectedSlots and selectedCost as they are until the next
     * updateSelection.
     */
    override fun refreshData() {
        components.clear()
        loadTimeSlots()

    }

    fun postMessage() {
        val context = requireContext()
        if (NetworkUtils.isNetworkAvailable(context)) {
            showLoading()
            val activity = requireActivity()
            // A null message in the callback means success; any other value is shown as the error.
            ServerApi2.sendCmhMessage(activity, msMessageCMH, selectedSlots, object : ServerApi2.StatusCallback {
                override fun onResult(status: Int, message: String?) {
                    hideLoading()
                    if (message == null) {
                        showSuccessMessage(getString(R.string.message_succeed))
                        // Pops this screen first, then opens the success screen for the same
                        // request.
                        requireActivity().supportFragmentManager.popBackStack()
                        val fragment = SpecialMessageSuccessFragment()
                        fragment.showCmhSuccess(msMessageCMH)
                        openFragment(fragment, false)

                    } else {
                        showErrorMessage(message)
                    }
                }
            })
        } else {
            // When offline, this shows an error message rather than the offline state that
            // loadTimeSlots uses.
            showErrorMessage(getString(R.string.message_network_error))
        }
    }

    private fun updateSelection() {
        // Slots are counted in components order. For example, with cmhTotalFrees 2 and three
        // selected slots of 5, 6 and 7 diamonds, only the third makes size exceed 2, so
        // selectedCost is 7.
        selectedCost = 0.0
        selectedSlots.clear()
        for (component in components) {
            val slot = component.timeSlot
            if (slot != null) {
                if (component.isSelected) {
                    selectedSlots.add(slot)
                    if (selectedSlots.size > AppConfig.getCurrentProfile().user.cmhTotalFrees) {
                        selectedCost += slot.diamonds
                    }
                }
            }
        }

        val tvSelectPayment = ViewUtils.findTextView(view, R.id.btn_create_cmh1)
        tvSelectPayment.text = getString(R.string.post_cmh, selectedCost.toInt())

        val info = AppConfig.getCurrentProfile().user
        // This is exactly the case where loadData left the free label visible. Remaining frees are
        // clamped at zero; for example, 2 frees and 3 selected gives -1, shown as 0.
        if (info.isSubscriptionActive || info.cmhFrees > 0) {
            val total = countSelected()
            val remainingFree = info.cmhTotalFrees - total
            val remainingFreeStr = if (remainingFree < 0) 0 else remainingFree
            val tvSelectFree = ViewUtils.findTextView(view, R.id.btn_create_cmh2)
            tvSelectFree.text = getString(R.string.post_cmh_free_left, remainingFreeStr)
        }
    }

    /**
     * Section rows start unselected and have no click handler, so this counts selected slots only.
     */
    fun countSelected() : Int {
        var total = 0
        for (component in components) {
            if (component.isSelected) {
                total++
            }
        }
        return total
    }

    /**
     * Must be called before postMessage, which reads the lateinit msMessageCMH.
     */
    fun setMsMessage(msMessageCMH: ShowRequest) {
        this.msMessageCMH = msMessageCMH
    }

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View? {
        return inflater.inflate(R.layout.fragment_select_time_slot_cmh, container, false)
    }
}
