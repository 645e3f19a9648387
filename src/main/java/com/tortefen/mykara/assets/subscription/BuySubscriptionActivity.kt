/*
 * Shows SubscriptionFragment over the whole content area and passes each activity result on to
 * every fragment the manager currently holds.
 */
package com.tortefen.mykara.assets.subscription

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.tortefen.mykara.activity.BaseActivity
import app.subscription.SubscriptionFragment

class BuySubscriptionActivity : BaseActivity() {

    private var subscriptionFragment : SubscriptionFragment? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every fragment receives each result, so each fragment has to check the request code and
        // ignore results it did not ask for.
        val list: List<Fragment> = supportFragmentManager.fragments
        for (fragment in list) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The tag lookup finds a fragment restored after recreation. A new one is added only when
        // none exists, so rotations don't stack copies.
        subscriptionFragment = supportFragmentManager.findFragmentByTag("buySubscriptionFragment") as SubscriptionFragment?
        if (subscriptionFragment == null) {
            subscriptionFragment = SubscriptionFragment()
            supportFragmentManager.beginTransaction().apply {
                add(android.R.id.content, subscriptionFragment!!, "buySubscriptionFragment")
                commit()
            }
        }
    }
}
