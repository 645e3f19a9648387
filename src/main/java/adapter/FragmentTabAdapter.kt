/*
 * Feeds a view pager with fragments and titles from an ordered list of TabItem pairs. setTabs
 * replaces the whole list and notifies the pager, and positions index the list directly, so an
 * out-of-range position throws.
 */
package adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FragmentTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private val tabs = ArrayList<TabItem>()

    override fun getItem(position: Int): Fragment {
        return tabs.get(position).fragment
    }

    override fun getCount(): Int {
        return tabs.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabs.get(position).title
    }

    fun setTabs(tabs: List<TabItem>) {
        this.tabs.clear()
        this.tabs.addAll(tabs)
        notifyDataSetChanged()
    }

    class TabItem(val fragment: Fragment,
                  val title: String)
}
