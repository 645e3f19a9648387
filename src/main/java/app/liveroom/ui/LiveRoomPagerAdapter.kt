/*
 * Serves a three-page pager whose middle page, position 1, is the view passed to attachView, with
 * blank Views at positions 0 and 2. attachView must run before the pager builds position 1, or the
 * null assertion throws.
 */
package app.liveroom.ui

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.liveroom.RoomController

class LiveRoomPagerAdapter : PagerAdapter() {

    private var pendingView: View? = null
    lateinit var liveRoom: RoomController

    fun attachView(view: View, lr: RoomController) {
        liveRoom = lr
        pendingView = view
    }


    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var currentView: View? = null
        if (position == 1) {
            currentView = pendingView!!
        } else {
            currentView = View(container.context)
        }
        container.addView(currentView)
        return currentView
    }

    /**
     * Each page object is the View that instantiateItem added, so identity equality matches them.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return 3
    }

}
