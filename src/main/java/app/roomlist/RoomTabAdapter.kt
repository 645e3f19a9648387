/*
 * Supplies the three page fragments for the room pager, with getCount fixed at 3 to match the
 * three tabs. Positions 0 and 1 are PopularRoomFragment built with 1 and 2, and any other position
 * gets a MyRoomFragment scrolled to the top with its action bar hidden.
 */
package app.roomlist

import android.os.Parcelable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.tortefen.livekara.myroompage.MyRoomFragment

class RoomTabAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    // page fragment for each tab: hot, popular, my room
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return PopularRoomFragment.newInstance(1)
            1 -> return PopularRoomFragment.newInstance(2)
            else -> {
                val fragment: MyRoomFragment = MyRoomFragment.create()
                fragment.scrollPosition = 0
                fragment.hideActionBar = true
                return fragment
            }
        }
    }

    /**
     * Returning null keeps no page state across save and restore, so pages are rebuilt through
     * getItem.
     */
    public override fun saveState(): Parcelable? {
        return null
    }

    override fun getCount(): Int {
        return 3
    }

}
