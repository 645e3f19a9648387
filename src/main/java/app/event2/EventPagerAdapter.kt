/*
 * Backs the event pager with two parallel lists, fragments and titles, indexed by page position.
 */
package app.event2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pager adapter holding the event screen's tab fragments and their titles.
 */
class EventPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Same index as titles; addFragment and clear keep both lists the same length.
     */
    private val fragments = mutableListOf<Fragment>()
    private val titles = mutableListOf<String>()

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    /**
     * The caller must call notifyDataSetChanged afterwards, as EventFragment does.
     */
    fun clear() {
        fragments.clear()
        titles.clear()
    }
}
