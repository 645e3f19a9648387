/*
 * Hosts one DorvoTorFragment over the whole window and draws content behind a transparent status
 * bar. A caller stores a RewardConfig through the companion's setDonation before the activity is
 * created. onCreate hands that config to the fragment, and onDestroy clears it.
 */
package com.tortefen.mykara.assets.dorvotor

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.tortefen.mykara.activity.BaseAppCompatActivity
import app.dorvotor.DorvoTorFragment
import app.model2.RewardConfig

class DorvoTorActivity : BaseAppCompatActivity() {
    private var fragment: DorvoTorFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.getDecorView().systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }

        val target = "dorvoTorFragment"


        // Looking the fragment up by tag finds the one the framework restored after recreation, so
        // a second copy is not stacked on top.
        fragment = supportFragmentManager.findFragmentByTag(target) as DorvoTorFragment?
        if (fragment == null) {
            fragment = DorvoTorFragment()
        }
        // The donation is passed to a reused fragment as well as a new one.
        pendingDonation?.let { fragment?.setDorvoTor(it) }

        supportFragmentManager.beginTransaction()
                .apply {
                    if (!fragment!!.isAdded) {
                        add(android.R.id.content, fragment!!, target)
                        commit()
                    } else {
                        show(fragment!!)
                    }
                }
    }

    override fun onDestroy() {
        // Clearing here stops a donation from one visit from reaching the next launch.
        pendingDonation = null
        super.onDestroy()
    }

    companion object {

        /**
         * Lives in the companion, so it is shared by all instances and must be set before the
         * activity starts.
         */
        private var pendingDonation: RewardConfig? = null
        fun setDonation(donation: RewardConfig?) {
            pendingDonation = donation
        }
    }
}
