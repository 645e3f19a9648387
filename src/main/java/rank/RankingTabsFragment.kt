/*
 * Builds the top-level ranking screen: a standard tab strip over a pager holding one
 * RankingSubTabsFragment per tab returned by AppConfig.buildFilterTabs. Each tab's Type and Subs
 * array are handed to its child through setData, and that child builds a second pager of its own,
 * so the two levels nest through childFragmentManager. The layout is inflated in onCreateView, the
 * title and back button are set in onViewCreated, and the tabs are built in onActivityCreated once
 * the views exist.
 */
package rank

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import app.json.Translator
import org.json.JSONObject
import v9.AppConfig

class RankingTabsFragment : BaseFragment() {
    /**
     * Titles in tab order, read by getPageTitle at the same index as the adapter's fragment list.
     */
    private val titles = ArrayList<String>()
    private lateinit var pagerAdapter: TabsPagerAdapter

    inner class TabsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments = java.util.ArrayList<Fragment>()

        override fun getItem(position: Int) = fragments[position]

        fun addFragment(frag: Fragment) {
            fragments.add(frag)
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // The raw Title from the config is passed through Translator before it is displayed.
            return Translator.getInstance().translate(titles[position])
        }
    }

    private fun setupTabs() {
        val fm = childFragmentManager
        pagerAdapter = TabsPagerAdapter(fm)

        val arrTabs = AppConfig.buildFilterTabs()
        for (idx in 0 until arrTabs.length()) {
            val tab = arrTabs.get(idx) as JSONObject
            val title = tab.optString("Title")
            titles.add(title)

            val type = tab.optInt("Type")
            val arrSubs = tab.optJSONArray("Subs")
            val fragment = RankingSubTabsFragment()
            // The data is handed over directly rather than through arguments; the child keeps it
            // across recreation through its own instance state.
            fragment.setData(type, arrSubs)
            pagerAdapter.addFragment(fragment)
        }

        findViewPager(R.id.viewpager_bxh)
            .apply {
                adapter = pagerAdapter
                offscreenPageLimit = 2
            }

        // The reverse of the sub-tab fragment, which shares this layout: here the standard
        // TabLayout is shown and the custom strip is hidden.
        findView(R.id.section_custom_tab_bxh).visibility = View.GONE
        findView(R.id.tab_bxh).visibility = View.VISIBLE

        findTabLayout(R.id.tab_bxh).let {
            // The true flag lets the tabs refresh when the pager's adapter data changes.
            it.setupWithViewPager(
                findViewPager(R.id.viewpager_bxh),
                true
            )
            // Divider of tabs
            val slidingTabStrip: ViewGroup? = it.getChildAt(0) as? ViewGroup
            // Styles the TabLayout's inner strip, its first child, with a 1x1 solid drawable
            // between tabs and a divider padding of 10 pixels; if that child is not a
            // LinearLayout, no dividers are added.
            if (slidingTabStrip is LinearLayout) {
                val linearLayout: LinearLayout = slidingTabStrip as LinearLayout?
                    ?: return@let
                linearLayout.showDividers =
                    LinearLayout.SHOW_DIVIDER_MIDDLE
                val drawable = GradientDrawable()
                drawable.setColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.kTableViewFeedSeparatorColor
                    )
                )
                drawable.setSize(1, 1)
                linearLayout.dividerPadding = 10
                linearLayout.dividerDrawable = drawable
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupTabs()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_bxh, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.top_singer))
        // The back arrow defers to the activity's back handling.
        imgBack.setOnClickListener { requireActivity().onBackPressed() }
    }
}
