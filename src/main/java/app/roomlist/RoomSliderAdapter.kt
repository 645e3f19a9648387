/*
 * Shows a list of items as ViewPager pages, one slide each, and reports which item was tapped to
 * the listener. instantiateItem hands each item to createView, which inflates the slide layout and
 * picks a holder method by the item's runtime type. That method loads a center-cropped cover with
 * Glide and sets the click handler. The page View itself is the key object, which is why
 * isViewFromObject compares against it and destroyItem removes it.
 */
package app.roomlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.model2.Activity2
import app.model2.Event
import app.model2.Announcement
import com.tortefen.mykara.R

class RoomSliderAdapter(val listener: Listener) : PagerAdapter() {
    private val items = mutableListOf<Any>()

    interface Listener {
        fun onItemClick(item: Any)
    }

    inner class SlideItemHolder(private val view: View) {
        fun bindActivity(MSActivity: Activity2) {
            val options = RequestOptions().centerCrop()

            (MSActivity.entry as? Announcement)?.let {
                // The URL is the thumbnail with a fixed suffix, e.g. "a/b" becomes
                // "a/b_ip6plus.png"; if entry is not an Announcement no image loads, but the click
                // handler is still set.
                val imgUrl = "${it.thumbnail}_ip6plus.png"

                Glide.with(view.context)
                        .load(imgUrl)
                        .apply(options)
                        .into(view.findViewById<View>(R.id.img_activity_cover) as ImageView)
            }

            view.setOnClickListener {
                listener.onItemClick(MSActivity)
            }
        }

        fun bindEvent(MSEvent: Event) {
            val options = RequestOptions().centerCrop()
            // Event covers only append ".png" to banner.
            val imgUrl = "${MSEvent.banner}.png"

            Glide.with(view.context)
                    .load(imgUrl)
                    .apply(options)
                    .into(view.findViewById<View>(R.id.img_activity_cover) as ImageView)

            view.setOnClickListener {
                listener.onItemClick(MSEvent)
            }
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE marks every page stale, so notifyDataSetChanged destroys and rebuilds all
        // pages from items.
        return PagerAdapter.POSITION_NONE
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return createView(container, items[position])
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    private fun createView(container: ViewGroup, item: Any): View {
        val layoutInflater = LayoutInflater.from(container.context)
        val view = layoutInflater.inflate(R.layout.item_slider_room, container, false)!!
        val holder = SlideItemHolder(view)
        // An item of neither type still gets a page, but with no image and no click handler.
        when (item) {
            is Activity2 -> holder.bindActivity(item)
            is Event -> holder.bindEvent(item)
        }

        // The view is attached here because inflate used attachToRoot false; destroyItem detaches
        // it.
        container.addView(view)

        return view
    }
}
