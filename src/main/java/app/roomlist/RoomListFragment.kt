/*
 * Hosts a three-tab room browser: a ViewPager of page fragments whose tab headers stay in sync
 * with it, plus a banner slider that advances on a timer. The layout is inflated in onCreateView,
 * and all views, adapters and listeners are wired afterwards in onActivityCreated. Tab clicks only
 * change pagerRoomList.currentItem, and the page-change listener then updates the tab highlight,
 * so both paths go through the pager. The timer and the EventBus registration are started in
 * onResume and torn down in onPause, so they are active only while the fragment is resumed.
 */
package app.roomlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.fragment.WebViewFragment
import com.tortefen.mykara.utils.ActivityFragmentCarrier

import app.util.ViewUtils
import app.util.NetworkUtils

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import me.relex.circleindicator.CircleIndicator

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import app.model2.Activity2
import app.model2.Announcement
import app.model2.Event

import v9.AppConfig

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import app.event.ValueHolder

class RoomListFragment : BaseFragment() {
    /**
     * Holds the slider timer subscription; it is created in onActivityCreated and cleared in
     * onPause and onDestroy, so it must not be touched before onActivityCreated runs.
     */
    private lateinit var disposable: CompositeDisposable
    private lateinit var sliderAdapter: RoomSliderAdapter
    lateinit var pagerRoomList: ViewPager
    lateinit var tabHot: LinearLayout
    lateinit var tabPopular: LinearLayout
    lateinit var tabMyroom: LinearLayout
    lateinit var btnBack: View
    lateinit var btnSearch: View
    lateinit var sliderRoom: ViewPager
    lateinit var pagerIndicator: CircleIndicator
    private val items: MutableList<Any?> = ArrayList()
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // init Rx
        disposable = CompositeDisposable()

        // find views
        pagerRoomList = ViewUtils.view(view, R.id.pager_room_list) as ViewPager
        tabHot = ViewUtils.view(view, R.id.tab_hot) as LinearLayout
        tabPopular = ViewUtils.view(view, R.id.tab_popular) as LinearLayout
        tabMyroom = ViewUtils.view(view, R.id.tab_myroom) as LinearLayout
        btnBack = ViewUtils.view(view, R.id.btn_back)
        btnSearch = ViewUtils.view(view, R.id.btn_search)
        sliderRoom = ViewUtils.view(view, R.id.slider_room) as ViewPager
        pagerIndicator = ViewUtils.view(view, R.id.pager_indicator) as CircleIndicator

        // setup room tabs
        val adapter = RoomTabAdapter(childFragmentManager)
        pagerRoomList.adapter = adapter
        // Maps position 0 to hot, 1 to popular and any other position to my room, leaving exactly
        // one tab selected after each page change.
        pagerRoomList.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        tabHot.isSelected = true
                        tabPopular.isSelected = false
                        tabMyroom.isSelected = false
                    }
                    1 -> {
                        tabHot.isSelected = false
                        tabPopular.isSelected = true
                        tabMyroom.isSelected = false
                    }
                    else -> {
                        tabHot.isSelected = false
                        tabPopular.isSelected = false
                        tabMyroom.isSelected = true
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // select hot page default
        pagerRoomList.currentItem = 0
        // The pager already sits at 0, so setting currentItem to 0 raises no onPageSelected, and
        // the initial tab states are therefore set here by hand.
        tabHot.isSelected = true
        tabPopular.isSelected = false
        tabMyroom.isSelected = false
        // With three pages, a limit of 2 keeps every page fragment alive from any position; for
        // example, on page 0 both pages 1 and 2 stay loaded.
        pagerRoomList.offscreenPageLimit = 2

        // setup click event
        tabHot.setOnClickListener { selectHotTab(this, it) }
        tabPopular.setOnClickListener { selectPopularTab(this, it) }
        tabMyroom.setOnClickListener { selectMyroomTab(this, it) }
        btnBack.setOnClickListener { goBack(this, it) }
        btnSearch.setOnClickListener { openSearch(this, it) }
        // tapping a help slide opens its page in a web view
        sliderAdapter = RoomSliderAdapter(object : RoomSliderAdapter.Listener {
            // Only an Activity2 whose entry is an Announcement leads anywhere: review mode picks
            // urlRv over url, the choice passes through AppConfig.appendAuthParams, and the
            // announcement's name becomes the web view title.
            override fun onItemClick(vtActivity: Any) {
                if (vtActivity is Activity2) {
                    if (vtActivity.entry is Announcement) {
                        val url_rv = AppConfig.appendAuthParams(
                            if (AppConfig.isReviewMode()) (vtActivity.entry as Announcement).urlRv else (vtActivity.entry as Announcement).url
                        )
                        val fragment = WebViewFragment.newInstanceWithTitle(url_rv, (vtActivity.entry as Announcement).name)
                        pushFragment(fragment, true)
                    }
                } else if (vtActivity is Event) {
                }
            }
        })
        sliderRoom.adapter = sliderAdapter

        setupLanguage()
    }

    private fun setupLanguage() {
        NetworkUtils.refreshLanguage(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework attaches the returned view itself;
        // onActivityCreated later looks up views inside it.
        return inflater.inflate(R.layout.fragment_room_list, container, false)
    }

    override fun onDestroy() {
        try {
            // If onActivityCreated never ran, the lateinit disposable is unset and clear() throws;
            // catching it lets super.onDestroy still run.
            disposable.clear()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onPause() {
        super.onPause()
        // Disposing the interval here stops the slider from advancing while paused.
        disposable.clear()

        // Unregister our callback.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        startAutoSlide()

        // Register callback to receive refresh event
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    // move to the next slide, wrapping around to the first one
    private fun advanceSlider() {
        // For example, with 4 slides, item 3 wraps to 0 and item 1 moves to 2.
        if (sliderRoom.currentItem == sliderAdapter.count - 1) {
            sliderRoom.setCurrentItem(0, true)
        } else {
            sliderRoom.setCurrentItem(sliderRoom.currentItem + 1, true)
        }
    }

    // advance the slider every 5 seconds on the main thread
    private fun startAutoSlide() {
        // This runs on every resume, so each resume adds another subscription to disposable.
        // onPause calls disposable.clear() before the next resume.
        val timer = Observable.interval(5000, TimeUnit.MILLISECONDS)
        // The first tick comes 5000 ms after subscribing, not at once; ticks are observed on the
        // main thread because advanceSlider changes views.
        val disposableObj = timer.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { this.advanceSlider() }
        disposable.add(disposableObj)
    }

    /**
     * Reloads the language when a room refresh event (69) arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRoomRefresh(eventObject: ValueHolder) {
        // Any number other than 69 is ignored.
        when (eventObject.number) {
            69 -> setupLanguage()
        }
    }

    companion object {
        /**
         * The selectors only change currentItem; the tab highlight follows through onPageSelected.
         */
        private fun selectHotTab(host: RoomListFragment, view: View) {
            host.pagerRoomList.currentItem = 0
        }

        private fun selectPopularTab(host: RoomListFragment, view: View) {
            host.pagerRoomList.currentItem = 1
        }

        private fun selectMyroomTab(host: RoomListFragment, view: View) {
            host.pagerRoomList.currentItem = 2
        }

        private fun goBack(host: RoomListFragment, view: View) {
            // Back navigation is left to the hosting activity.
            host.requireActivity().onBackPressed()
        }

        private fun openSearch(host: RoomListFragment, view: View) {
            // Search reuses PopularRoomFragment, built with 5, and hands it to
            // ActivityFragmentCarrier.launch with the host activity instead of pushing it inside
            // this fragment.
            val fragment = PopularRoomFragment.newInstance(5)
            ActivityFragmentCarrier.launch(host.activity, fragment)
        }
    }
}
