/*
 * Supplies ViewPager pages that each show one tip string. setTips replaces the whole list and
 * notifies the pager. Because getItemPosition always returns POSITION_NONE, every existing page is
 * then destroyed and rebuilt from the new list. The inflated page view itself is the key object
 * that the pager passes back to destroyItem and isViewFromObject.
 */
package tip

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.tortefen.mykara.R

/**
 * Adapter cho pager of tips.
 */
class TipPagerAdapter : PagerAdapter() {

    private val tips = mutableListOf<String>()

    /**
     * Copies the entries, so later changes to the caller's list do not reach the adapter until
     * setTips is called again.
     */
    fun setTips(list: ArrayList<String>) {
        this.tips.clear()
        this.tips.addAll(list)
        notifyDataSetChanged()
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return tips.size
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layout = LayoutInflater.from(container.context).inflate(R.layout.item_tip_hatthu, container, false)
        val htmlContent = tips[position]

        // The !! throws if the item layout lacks tip_content; the string is set as plain text, so
        // markup in it is not rendered here.
        val textView = layout.findViewById<TextView>(R.id.tip_content)!!
        textView.text = htmlContent
        container.addView(layout)
        return layout
    }



    override fun getItemPosition(`object`: Any): Int {
        // Reports every page as changed, so the pager drops and reinstantiates all pages after
        // notifyDataSetChanged.
        return POSITION_NONE
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
}
