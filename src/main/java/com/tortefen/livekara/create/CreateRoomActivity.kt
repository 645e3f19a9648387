package com.tortefen.livekara.create

import android.os.Bundle
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.BaseActivity

/**
 * Host screen of CreateRoomFragment in create mode, started by RoomEntryManager, BaseFragment and
 * CreateCmhFragment. The fragment finishes this activity when the room is made or the user leaves.
 */
class CreateRoomActivity : BaseActivity() {

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = CreateRoomFragment.newInstance(null)
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, "createroomfragment")
                .commit()
        }
    }
}
