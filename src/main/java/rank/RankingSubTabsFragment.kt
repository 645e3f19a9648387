/*
 * Shows one ranking category as a pager of RankDetailFragment pages, one per entry of a JSON array
 * of sub-tabs. The parent passes the category type and the array through setData before the
 * fragment is attached. onSaveInstanceState stores both so onActivityCreated can restore them
 * after the fragment is recreated, and setupTabs then builds the pages. titles and the pager's
 * fragment list are filled in the same loop, so index i of each describes the same page.
 */
package rank

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.tortefen.mykara.R
import com.tortefen.mykara.customview.CustomTabLayout
import com.tortefen.mykara.fragment.BaseFragment
import app.json.Translator
import org.json.JSONArray
import org.json.JSONObject

class RankingSubTabsFragment : BaseFragment() {
    private var type: Int = 0
    private lateinit var mSubInfo: JSONArray

    private val titles = ArrayList<String>()
    private lateinit var pagerAdapter: SubTabsPagerAdapter

    /**
     * Must run before onActivityCreated unless saved state holds the data; otherwise setupTabs
     * reads mSubInfo while it is uninitialized and throws.
     */
    fun setData(type: Int, subInfo: JSONArray) {
        this.type = type
        this.mSubInfo = subInfo
    }

    private fun setupTabs() {
        // Reuses the parent's layout, so its own action bar and the standard tab strip are hidden
        // and the custom tab strip is used instead.
        findView(R.id.actionbar).visibility = View.GONE
        val fm = childFragmentManager
        pagerAdapter = SubTabsPagerAdapter(fm)

        for (idx in 0 until mSubInfo.length()) {
            // Each element must be a JSON object or the cast throws; a missing Title gives an
            // empty string and a missing Type gives 0.
            val sub = mSubInfo.get(idx) as JSONObject
            val title = sub.optString("Title")
            titles.add(title)

            val subType = sub.optInt("Type")
            // Each page learns its category and sub-category only through these argument keys.
            val fragment: Fragment = RankDetailFragment()
            val bundle = Bundle()
            bundle.putInt("type", type)
            bundle.putInt("sub_type", subType)
            fragment.arguments = bundle
            pagerAdapter.addFragment(fragment)
        }
        findViewPager(R.id.viewpager_bxh)
            .apply {
                adapter = pagerAdapter
                // Keeps two pages on each side of the current one alive.
                offscreenPageLimit = 2
            }
        findView(R.id.section_custom_tab_bxh).visibility = View.VISIBLE
        findView(R.id.tab_bxh).visibility = View.GONE

        (findView(R.id.custom_tab_bxh) as CustomTabLayout)
            .setupWithViewPager(
                findViewPager(R.id.viewpager_bxh)
            )
        // With zero or one sub-tab there is nothing to switch between, so the tab strip is hidden
        // again.
        if (mSubInfo.length() <= 1)
            findView(R.id.section_custom_tab_bxh).visibility = View.GONE


    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Data from setData takes priority, and the saved copy is used only when the fragment was
        // recreated without it.
        if (!::mSubInfo.isInitialized) {
            savedInstanceState?.getString("sub_info")?.let {
                type = savedInstanceState.getInt("type")
                mSubInfo = JSONArray(it)
            }
        }
        setupTabs()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("type", type)
        // The array is stored as its JSON text and parsed back with JSONArray on restore.
        if (::mSubInfo.isInitialized) outState.putString("sub_info", mSubInfo.toString())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_bxh, container, false)


    inner class SubTabsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments = java.util.ArrayList<Fragment>()

        override fun getItem(position: Int) = fragments[position]

        fun addFragment(frag: Fragment) {
            fragments.add(frag)
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return Translator.getInstance().translate(titles[position])
        }
    }
}
