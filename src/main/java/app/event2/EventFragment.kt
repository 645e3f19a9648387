/*
 * Shows one event, handed in through newInstance2, as a pager with a web info page and, once the
 * event is open, a web chart page. A bottom bar either counts down each second to the start time
 * or shows Vote, Join and Edit buttons. Which buttons appear depends on the event and on the event
 * linked to the user's account or room. onActivityCreated must create the disposable and the
 * adapter before loadEventInfo runs. onPause stops the countdown, and onResume restarts it. A
 * ValueHolder posted on the EventBus redraws the state.
 */
package app.event2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.fragment.WebViewFragment
import java.util.concurrent.TimeUnit
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import app.event.ValueHolder
import app.model2.ApiPaths
import app.model2.Event
import app.model2.ServerApi2
import app.model2.UserProfile
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import v9.AppConfig
import app.util.TimeFormatter
import app.util.ViewUtils

/**
 * Event page fragment.
 *
 * Shows the event with:
 * - Info tab: event details + action buttons (Vote, Join, Edit)
 * - Chart tab: ranking, added once the event is open
 * Plus countdown timer for upcoming events.
 */
class EventFragment : BaseFragment() {

    /**
     * Page 0 is always the info page and page 1 the chart page, which matches the tab clicks in
     * setupPager.
     */
    private lateinit var pagerAdapter: EventPagerAdapter
    private lateinit var myAccount: UserProfile
    /**
     * Holds only the countdown subscription; startCountdown clears it before adding, so at most
     * one ticker runs at a time.
     */
    private lateinit var disposable: CompositeDisposable

    /**
     * Set only by newInstance2; while null, loading, refreshing and the button handlers all return
     * early.
     */
    private var event: Event? = null
    /**
     * Stops the chart page from being appended again when refreshState runs more than once, as it
     * does on bus messages and countdown ticks.
     */
    private var chartAdded = false

    // --- Lifecycle ---

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_event, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        ViewUtils.findView(view, R.id.btn_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
        // Must exist before loadEventInfo, because refreshState can call startCountdown from
        // there.
        disposable = CompositeDisposable()
        // Read once; handleOpenEvent later caches the loaded linked event into this object.
        myAccount = AppConfig.getCurrentProfile().user

        // Must run first, since loadEventInfo clears and fills pagerAdapter.
        setupPager()
        loadEventInfo()
    }

    override fun onResume() {
        super.onResume()
        val eventBus = EventBus.getDefault()
        if (!eventBus.isRegistered(this)) eventBus.register(this)
        // Also covers first creation: refreshState has already started a ticker, and
        // startCountdown clears it, so only one stays running.
        event?.let { if (!it.isOpen()) startCountdown(it) }
    }

    override fun onPause() {
        // Stops the countdown; onResume restarts it for an event that is not yet open.
        disposable.clear()
        val eventBus = EventBus.getDefault()
        if (eventBus.isRegistered(this)) eventBus.unregister(this)
        super.onPause()
    }

    /**
     * Delivered on the main thread, so refreshState can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ValueHolder) {
        // Any ValueHolder whose number is not 56 is ignored.
        if (event.number == 56) {
            refreshState()
        }
    }

    // --- Pager ---

    private fun setupPager() {
        pagerAdapter = EventPagerAdapter(childFragmentManager)
        val viewPager = ViewUtils.findViewPager(view, R.id.pager_event)
        val tabInfo = ViewUtils.findView(view, R.id.tab_event_info) as LinearLayout
        val tabChart = ViewUtils.findView(view, R.id.tab_event_chart) as LinearLayout

        viewPager.setAdapter(pagerAdapter)
        // Keeps the tab highlight in step with swipes as well as tab clicks.
        viewPager.addOnPageChangeListener(TabSwitchListener(tabInfo, tabChart))
        tabInfo.setOnClickListener { viewPager.setCurrentItem(0) }
        tabChart.setOnClickListener { viewPager.setCurrentItem(1) }
        // The pager opens on page 0, and no page-selected callback fires for it, so the first
        // highlight is set by hand.
        tabInfo.setSelected(true)
    }

    // --- Event Loading ---

    private fun loadEventInfo() {
        // With no event, no buttons are wired and the pager stays empty.
        val ev = event ?: return
        ViewUtils.findView(view, R.id.btn_vote).setOnClickListener { openVote() }
        viewById(R.id.btn_join).setOnClickListener { openJoin() }
        viewById(R.id.btn_edit_info).setOnClickListener { openEditInfo() }

        // Starts from an empty adapter and a hidden chart tab; addChartPage restores both once the
        // event is open.
        pagerAdapter.clear()
        val infoUrl = ev.url
        viewById(R.id.tab_event_chart).setVisibility(View.GONE)
        val webView = WebViewFragment.newInstanceWithFlags(ev.getShareUrl(infoUrl), true, false)
        pagerAdapter.addFragment(webView, "info")
        // Without this the ViewPager keeps its old page count and does not show the new page.
        pagerAdapter.notifyDataSetChanged()
        refreshState()
    }

    // --- Navigation ---

    private fun openVote() {
        val ev = event ?: return
        ev.getShareUrl(ev.voteUrl)
        showFragment(VoteFragment.newInstance(ev), true)
    }

    private fun openJoin() {
        val ev = event ?: return
        showFragment(WebViewFragment.newInstanceWithRoomListening(
            ev.getShareUrl(ev.registerUrl2),
            getString(R.string.join_event),
            true
        ), true)
    }

    private fun openEditInfo() {
        val ev = event ?: return
        showFragment(WebViewFragment.newInstanceWithRoomListening(
            ev.getShareUrl(ev.registerUrl),
            getString(R.string.edit_info),
            true
        ), true)
    }

    // --- State Management ---

    private fun refreshState() {
        // Hides both bars first, then each branch shows the one it needs.
        val ev = event ?: return
        viewById(R.id.bottom_navigation_event_coming).setVisibility(View.GONE)
        viewById(R.id.bottom_navigation_event_running).setVisibility(View.GONE)

        if (ev.isOpen()) {
            handleOpenEvent(ev)
        } else {
            viewById(R.id.bottom_navigation_event_coming).setVisibility(View.VISIBLE)
            // Fills the text at once, because the interval's first tick only arrives after one
            // second.
            updateCountdown(ev)
            startCountdown(ev)
        }
    }

    /**
     * An ended event gets a gray 'ended' banner and the chart, with no buttons. A running event
     * gets the chart plus buttons chosen by the user's linked event.
     */
    private fun handleOpenEvent(ev: Event) {
        if (ev.isEnded()) {
            viewById(R.id.bottom_navigation_event_coming).setVisibility(View.VISIBLE)
            viewById(R.id.bottom_navigation_event_coming)
                .setBackgroundColor(resources.getColor(R.color.gray))
            textViewById(R.id.tv_time_event_coming)
                .setText(getString(R.string.event_has_ended))
            if (!chartAdded) {
                addChartPage()
            }
        } else {
            if (!chartAdded) {
                addChartPage()
            }
            // When type7 is 3, the linked event comes from the account's eventId; otherwise it
            // comes from the user's room.
            if (ev.type7 == 3) {
                if (myAccount.eventId > 0) {
                    if (myAccount.linkedPartner == null) {
                        // The partner carries only an id. Only when the call reports stateActive
                        // is it cached and the buttons shown; otherwise both bars stay hidden.
                        val partner = Event().apply { setId(myAccount.eventId.toLong()) }
                        ServerApi2.loadEventDetail(activity!!, partner, object : ServerApi2.EventCallback3 {
                            override fun onEvent(ev: Event?, state: Int, msg: String?) {
                                if (state == ApiPaths.stateActive) {
                                    myAccount.linkedPartner = partner
                                    updateActionButtons(partner)
                                }
                            }
                        })
                    } else {
                        updateActionButtons(myAccount.linkedPartner)
                    }
                } else {
                    updateActionButtons(null)
                }
            } else {
                // Same pattern as above, but the loaded event is cached in the room's eventState.
                val room = myAccount.myRoom
                if (room != null) {
                    if (room.eventId > 0) {
                        if (room.eventState == null) {
                            val partner = Event().apply { setId(room.eventId.toLong()) }
                            ServerApi2.loadEventDetail(activity!!, partner, object : ServerApi2.EventCallback3 {
                                override fun onEvent(ev: Event?, state: Int, msg: String?) {
                                    if (state == ApiPaths.stateActive) {
                                        myAccount.myRoom.eventState = partner
                                        updateActionButtons(partner)
                                    }
                                }
                            })
                        } else {
                            updateActionButtons(room.eventState)
                        }
                    } else {
                        updateActionButtons(null)
                    }
                } else {
                    updateActionButtons(null)
                }
            }
        }
    }

    /**
     * Appends the chart as page 1 and shows its tab.
     */
    private fun addChartPage() {
        val ev = event ?: return
        viewById(R.id.tab_event_chart).setVisibility(View.VISIBLE)
        val chart = WebViewFragment.newInstanceWithFlags(ev.getShareUrl(ev.bxhUrl), true, true)
        pagerAdapter.addFragment(chart, "chart")
        pagerAdapter.notifyDataSetChanged()
        chartAdded = true
    }

    /**
     * Shows the running bar and chooses the buttons. The selector is the user's linked event, or
     * null. If its id matches the shown event, the user takes part, so Join is hidden and Edit is
     * shown until the linked event is running. Otherwise Join is shown while the shown event is
     * unlimited or upcoming. The divider copies the Vote button's visibility, so it appears only
     * when Vote is shown. Example: canVote false, no link, upcoming event: Vote is hidden, Join
     * shown and the divider hidden.
     */
    private fun updateActionButtons(selector: Event?) {
        viewById(R.id.bottom_navigation_event_coming).setVisibility(View.GONE)
        viewById(R.id.bottom_navigation_event_running).setVisibility(View.VISIBLE)

        val ev = event
        val canVote = ev?.canVote() ?: false
        val voteBtn = viewById(R.id.btn_vote)
        val divider = viewById(R.id.divider)
        val joinBtn = viewById(R.id.btn_join)
        val editBtn = viewById(R.id.btn_edit_info)

        // Vote button visibility
        if (canVote) voteBtn.setVisibility(View.VISIBLE) else voteBtn.setVisibility(View.GONE)

        if (selector != null && ev != null && selector.getId() == ev.getId()) {
            when {
                selector.isUnlimited -> {
                    divider.setVisibility(View.GONE)
                    joinBtn.setVisibility(View.GONE)
                    editBtn.setVisibility(View.VISIBLE)
                    divider.setVisibility(voteBtn.getVisibility())
                }
                selector.isUpcoming -> {
                    joinBtn.setVisibility(View.GONE)
                    editBtn.setVisibility(View.VISIBLE)
                    divider.setVisibility(voteBtn.getVisibility())
                }
                selector.isRunning -> {
                    joinBtn.setVisibility(View.GONE)
                    editBtn.setVisibility(View.GONE)
                    divider.setVisibility(View.GONE)
                }
                else -> {}
            }
        } else if (ev != null) {
            when {
                ev.isUnlimited -> {
                    editBtn.setVisibility(View.GONE)
                    joinBtn.setVisibility(View.VISIBLE)
                    divider.setVisibility(voteBtn.getVisibility())
                }
                ev.isUpcoming -> {
                    editBtn.setVisibility(View.GONE)
                    joinBtn.setVisibility(View.VISIBLE)
                    divider.setVisibility(voteBtn.getVisibility())
                }
                else -> {
                    joinBtn.setVisibility(View.GONE)
                    editBtn.setVisibility(View.GONE)
                    divider.setVisibility(View.GONE)
                }
            }
        }
    }

    // --- Countdown ---

    private fun startCountdown(ev: Event) {
        // Stops any earlier ticker before starting a new one.
        disposable.clear()
        val observable = Observable.interval(1000L, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
        // Each tick recomputes from the clock, so a missed tick does not cause drift.
        disposable.add(observable.subscribe { updateCountdown(ev) })
    }

    private fun updateCountdown(ev: Event) {
        // Both sides are in seconds, since the millisecond clock is divided by 1000. Example: a
        // startTime 3700 s ahead is under 86400, so it goes to formatHms; 90000 s ahead goes to
        // formatElapsed.
        val remaining = ev.startTime - System.currentTimeMillis() / 1000L
        val timerView = textViewById(R.id.tv_time_event_coming)

        if (remaining > 0) {
            // Less than one day left
            if (remaining < 86400) {
                val hms = TimeFormatter.formatHms(remaining.toInt(), requireContext())
                timerView.setText(String.format("%s : %s", getString(R.string.start_in), hms))
            } else {
                val full = TimeFormatter.formatElapsed(remaining, requireContext())
                timerView.setText(String.format("%s : %s", getString(R.string.start_in), full))
            }
        } else {
            // Once the start time passes, refreshState re-checks whether the event has opened.
            refreshState()
        }
    }

    // --- Factory ---

    companion object {
        /**
         * Sets the field on the new instance before it is attached; loadEventInfo reads it in
         * onActivityCreated.
         */
        fun newInstance2(ev: Event?) = EventFragment().apply {
            event = ev
        }
    }

    // --- Tab Switch Listener ---

    private class TabSwitchListener(
        private val tabInfo: LinearLayout,
        private val tabChart: LinearLayout
    ) : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(pos: Int, offset: Float, offsetPx: Int) {}
        /**
         * Any position other than 0 highlights the chart tab.
         */
        override fun onPageSelected(pos: Int) {
            if (pos == 0) {
                tabInfo.setSelected(true)
                tabChart.setSelected(false)
            } else {
                tabInfo.setSelected(false)
                tabChart.setSelected(true)
            }
        }
    }

    /**
     * Looks the view up from the fragment's root view on each call, so these helpers work only
     * while that view exists.
     */
    private fun viewById(id: Int): View = ViewUtils.findView(view, id)

    private fun textViewById(id: Int): TextView = ViewUtils.findTextView(view, id)
}
