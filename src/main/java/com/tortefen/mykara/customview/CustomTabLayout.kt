/*
 * A horizontal row of tab views that is driven by a ViewPager. setupWithViewPager builds one
 * TabItem for each adapter page and listens for page changes. A click on a tab only scrolls the
 * pager. The pager's onPageSelected callback then calls selectTab. Because of this, selection
 * state always follows the pager and is never set directly by a click.
 */
package com.tortefen.mykara.customview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.tortefen.mykara.R
import app.util.ViewUtils

/**
 * This view is alternative for material [TabLayout]
 */
class CustomTabLayout : LinearLayout {

    private var viewPager: ViewPager? = null
    private var adapter: PagerAdapter? = null

    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    private var selectedIndex: Int = 0

    private val tabs = mutableListOf<TabItem>()

    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.custom_tab_layout, this)
    }

    /**
     * Can be called again with another pager. The old listener is detached first so that the old
     * pager stops driving these tabs.
     */
    fun setupWithViewPager(viewpager: ViewPager) {
        viewPager?.run {
            pageChangeListener?.let {
                removeOnPageChangeListener(it)
            }
        }

        // This is reset before the tabs are rebuilt. Otherwise, an index left over from a longer
        // adapter could go past the end of the new tab list in selectTab.
        selectedIndex = 0
        viewPager = viewpager
        adapter = viewpager.adapter

        setUpAdapter(adapter)

        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                selectTab(position)
            }
        }
        pageChangeListener?.also {
            viewPager?.addOnPageChangeListener(it)
        }

        // With a null or empty adapter there are no tabs, and nothing is selected.
        selectTab(selectedIndex)
    }


    /**
     * Existing tab views are removed before new ones are added, so repeated setup never stacks
     * duplicate tabs.
     */
    private fun setUpAdapter(pagerAdapter: PagerAdapter?) {

        tabs.forEach { removeView(it.getView()) }
        tabs.clear()

        pagerAdapter?.run {

            // `visibility` here is this layout's, not the adapter's; zero or one page hides the
            // bar, more pages show it again.
            visibility = if (count <= 1) View.GONE else View.VISIBLE

            for (i in 0 until count) {

                val tabName = getPageTitle(i)
                // With 3 pages the types are FIRST, MIDDLE, LAST. With 2 pages they are FIRST,
                // LAST. A single page is FIRST, and the bar is already hidden in that case.
                val tabType = if (i == 0) FIRST else if (i == count - 1) LAST else MIDDLE

                val tab = TabItem(
                    R.layout.custom_tab_layout_item_first,
                    tabName.toString(),
                    i,
                    tabType, this@CustomTabLayout::scrollToPage
                )

                tabs.add(tab)
                addView(tab.getView())
            }
        }
    }

    /**
     * Smooth scrolling triggers onPageSelected, and that is where the tab highlight actually
     * changes.
     */
    private fun scrollToPage(position: Int) {
        viewPager?.setCurrentItem(position, true)
    }

    /**
     * The index must be within tabs. The previous tab is cleared before the new one is marked, so
     * at most one tab shows as selected.
     */
    private fun selectTab(index: Int) {
        if (tabs.isEmpty()) return
        tabs[selectedIndex].setSelected(false)
        selectedIndex = index
        tabs[index].setSelected(true)
    }


    inner class TabItem(private val layoutId: Int, private val title: String, private val position: Int, private val edgeType: Int, private val onClick: (position: Int) -> Unit) {

        /**
         * The view is inflated without a parent, so its layout params are built by hand below from
         * the dimension resources.
         */
        private val view: View = LayoutInflater.from(context).inflate(layoutId, null)

        private val titleView: TextView

        init {

            val tabLayoutParams = LinearLayout.LayoutParams(
                context.resources.getDimension(R.dimen.custom_tab_layout_width).toInt(),
                context.resources.getDimension(R.dimen.custom_tab_layout_height).toInt()
            )

            titleView = view.findViewById<TextView>(R.id.tv_tab)!!
            titleView.text = title

            when (edgeType) {
                FIRST -> {
                    view.setBackgroundResource(R.drawable.bg_custom_tab_layout_first_selector)
                    // The negative 1dp right margin overlaps each tab's border with the next tab's
                    // border. LAST has no following tab, so it gets no margin.
                    tabLayoutParams.rightMargin = -ViewUtils.dpToPx(1)
                }
                LAST -> {
                    view.setBackgroundResource(R.drawable.bg_custom_tab_layout_last_selector)
                }
                else -> {
                    view.setBackgroundResource(R.drawable.bg_custom_tab_layout_middle_selector)
                    tabLayoutParams.rightMargin = -ViewUtils.dpToPx(1)
                }
            }

            view.layoutParams = tabLayoutParams

            view.setOnClickListener { onClick(position) }
        }

        fun getView(): View = view

        fun setSelected(selected: Boolean) {
            view.isSelected = selected
        }
    }

    companion object {
        const val FIRST = 1
        const val MIDDLE = 2
        const val LAST = 3
    }
}
