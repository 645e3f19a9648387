/*
 * Pager adapter that inflates one full-screen page per SpecialMessageComponent and binds it
 * through SpecialMessageHolder, passing the keyboard callback on. Each page object is a PageHolder
 * that wraps its holder. destroyItem detaches and removes the holder's view, and isViewFromObject
 * matches pages by that view. Returning POSITION_NONE makes every page rebuild after
 * notifyDataSetChanged.
 */
package app.special

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.tortefen.mykara.R

/**
 * onKeyBoardAction is handed unchanged to every page holder.
 */
class SpecialPagerAdapter(private val activity: Activity, private val onKeyBoardAction: (Boolean) -> Unit) : PagerAdapter() {
    private val items = mutableListOf<SpecialMessageComponent>()

    /**
     * Page object given to the ViewPager, wrapping the holder so later callbacks can reach its
     * view and detach it.
     */
    inner class PageHolder(val viewHolder: SpecialMessageHolder, private val position: Int)

    /**
     * Copies the list so later edits by the caller don't reach the pager, then refreshes the
     * pages.
     */
    fun setComponents(list: List<SpecialMessageComponent>) {
        items.clear()
        items.addAll(list)

        notifyDataSetChanged()
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        val pageHolder = any as PageHolder
        pageHolder.viewHolder.detach()
        container.removeView(pageHolder.viewHolder.itemView)
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        val pageHolder = any as PageHolder
        return pageHolder.viewHolder.itemView == view
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemPosition(any: Any): Int {
        // Every existing page counts as gone, so any data change recreates all live pages instead
        // of reusing them.
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.special_mess_item_fullscreen, null)
        container.addView(view)
        val header = SpecialMessageHolder(view, activity, onKeyBoardAction)
        header.bind(items[position])
        return PageHolder(header, position)
    }
}
