/*
 * Hosts a single MyRoomFragment in the window's content area and plays a slide-out-to-bottom
 * animation after a back press.
 */
package com.tortefen.livekara.myroompage

import android.os.Bundle
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.BaseActivity

class MyRoomPageActivity : BaseActivity() {

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition( R.anim.hold, R.anim.slide_out_bottom);
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val vtRoomPageFragment = MyRoomFragment.create()


        // Only a fresh start adds the fragment. After recreation the fragment manager restores it
        // under the same tag, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
        val fragmentManager = this.supportFragmentManager
        val trans= fragmentManager.beginTransaction()

        trans.add(android.R.id.content, vtRoomPageFragment,"myroomframent")
        trans.commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
