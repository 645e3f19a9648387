/*
 * Builds the user's asset screen: a pager of child fragments whose tabs come either from a remote
 * list of numeric tab ids or from a fixed list of five. onCreateView inflates the layout and
 * onViewCreated wires the back and done buttons and sets the title. onActivityCreated then runs
 * setupTabs, which finds the pager and tab strip in that layout. setCurrentTab only matters if it
 * is called before setupTabs, because selectedTab is read once at the end of it. Paging to
 * position 2 or higher shows the done button, and a click on it always goes to the gift fragment,
 * whichever page is showing.
 */
package app.asset

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import adapter.FragmentTabAdapter
import adapter.FragmentTabAdapter.TabItem
import v9.AppConfig
import app.util.ViewUtils
import fame.FameListFragment
import java.util.Locale
import utils.hide
import utils.show

class UserAssetFragment : BaseFragment(), View.OnClickListener {

    private lateinit var adapterAsset: FragmentTabAdapter
    /**
     * The four fragments are created only in setupTabs; reading these lateinit fields earlier
     * throws UninitializedPropertyAccessException, which includes a done click that arrives before
     * setupTabs has run.
     */
    private lateinit var userInfoFragment: UserAssetInfoFragment
    private lateinit var userGiftFragment: UserPresentFragment
    private lateinit var userEffectFragment: UserPresentFragment
    private lateinit var userSpecialMessFragment: UserPresentFragment2

    private val TAG = UserAssetFragment::class.java.simpleName
    /**
     * Page index applied once by setCurrentItem at the end of setupTabs; the default 0 opens the
     * first tab.
     */
    private var selectedTab = 0

    private fun setupTabs() {
            val lists = ArrayList<TabItem>()

            userInfoFragment = UserAssetInfoFragment()
            userInfoFragment.setAccount(AppConfig.getCurrentProfile().user)

            userGiftFragment = UserPresentFragment()
            // The gift and effect tabs use the same fragment class, told apart only by type 1 here
            // and type 2 below.
            userGiftFragment.setPresentType(1)

            userEffectFragment = UserPresentFragment()
            userEffectFragment.setPresentType(2)

            userSpecialMessFragment = UserPresentFragment2()

            val serverConfig = AppConfig.remoteConfig

            if (serverConfig != null) {
                // Tabs follow the order of tab_ids, and ids outside 0 to 4 are skipped. If the
                // config exists but has no tab_ids, lists stays empty and the pager has no pages.
                // A repeated id adds another tab with the same fragment instance, except id 1,
                // which builds a new FameListFragment each time.
                val tabIds = serverConfig.readLongArray("tab_ids")
                if (tabIds != null) {
                    for (tabId in tabIds) {
                        when (tabId) {
                            0L -> {
                                lists.add(TabItem(userInfoFragment, getString(R.string.wallet)))
                            }
                            1L -> {
                                lists.add(TabItem(FameListFragment(), getString(R.string.fames)))
                            }
                            2L -> {
                                lists.add(TabItem(userGiftFragment, getString(R.string.asset_gift)))
                            }
                            3L -> {
                                lists.add(TabItem(userEffectFragment, getString(R.string.asset_effect)))
                            }
                            4L -> {
                                lists.add(TabItem(userSpecialMessFragment, getString(R.string.asset_special_mess)))
                            }
                        }
                    }
                }
            } else {
                // Without a remote config, all five tabs appear in id order 0 to 4.
                lists.add(TabItem(userInfoFragment, getString(R.string.wallet)))
                lists.add(TabItem(FameListFragment(), getString(R.string.fames)))
                lists.add(TabItem(userGiftFragment, getString(R.string.asset_gift)))
                lists.add(TabItem(userEffectFragment, getString(R.string.asset_effect)))
                lists.add(TabItem(userSpecialMessFragment, getString(R.string.asset_special_mess)))
            }

            adapterAsset = FragmentTabAdapter(childFragmentManager)
            adapterAsset.setTabs(lists)
            val assetPager = ViewUtils.findViewPager(view, R.id.pager_user_asset)
            assetPager.adapter = adapterAsset
            // Keeps up to three pages on each side alive, so with five tabs and page 2 selected,
            // every page stays in memory.
            assetPager.offscreenPageLimit = 3
            val pager = ViewUtils.findViewPager(view, R.id.pager_user_asset)
            val tabLayout = ViewUtils.findView(view, R.id.tab_user_asset) as TabLayout
            // Passing true as autoRefresh makes the tab strip rebuild its tabs whenever the
            // adapter's data changes.
            tabLayout.setupWithViewPager(pager,
                true
            )

            // The first child of a TabLayout holds the tab views. The is-check means the dividers
            // are skipped if that child is not a LinearLayout.
            val root = tabLayout.getChildAt(0)

            if (root is LinearLayout) {
                root.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                val drawable = GradientDrawable()
                drawable.setColor(ContextCompat.getColor(requireContext(), R.color.kTableViewFeedSeparatorColor))
                // A 1×1 drawable gives a divider 1 px wide. dividerPadding trims 2 px from each of
                // its ends.
                drawable.setSize(1, 1)
                root.dividerPadding = 2
                root.dividerDrawable = drawable
            }

            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    // The check uses the page position, not the tab id: in the fallback order,
                    // positions 0 and 1 are the wallet and fames tabs, but with remote tab_ids
                    // they are whatever the first two ids were.
                    if (position <= 1) {
                        imgDone.hide()
                    } else {
                        imgDone.show()
                    }
                }
            })

            // false jumps without the scroll animation. An index past the last page is clamped by
            // ViewPager.
            pager.setCurrentItem(selectedTab, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onViewCreated, so view is non-null for the lookups in setupTabs.
        setupTabs()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgBack -> requireActivity().finish()

            R.id.imgDone -> userGiftFragment.shareGiftAchievement()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_asset_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imgBack.setOnClickListener(this)
        imgDone.setOnClickListener(this)
        val title = resources.getString(R.string.my_asset)
        // The title is shown uppercased in the device's default locale.
        setTitle(title.uppercase(Locale.getDefault()))
    }

    /**
     * Stores the page to open; a call after setupTabs has run does not move the pager.
     */
    fun setCurrentTab(currentTab: Int) {
        selectedTab = currentTab
    }

}
