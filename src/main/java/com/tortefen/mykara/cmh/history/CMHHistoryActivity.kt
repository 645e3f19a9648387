/*
 * Shows one HistoryFragment as the whole screen content and passes each activity result on to the
 * fragments in the support fragment manager.
 */
package com.tortefen.mykara.cmh.history

import android.content.Intent
import android.os.Bundle
import app.cmh.history.HistoryFragment
import com.tortefen.mykara.activity.BaseAppCompatActivity

class CMHHistoryActivity : BaseAppCompatActivity() {

	private var historyFragment: HistoryFragment? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The tag lookup finds a fragment restored after a recreation. A new one is added only
		// when none exists, so the copies never stack.
		val fragment = supportFragmentManager.findFragmentByTag("mCMHHistoryFragment")
		if (fragment != null) {
			historyFragment = fragment as HistoryFragment?
		}
		if (historyFragment == null) {
			historyFragment = HistoryFragment()
			val transaction = supportFragmentManager.beginTransaction()
			transaction.add(android.R.id.content, historyFragment!!, "mCMHHistoryFragment")
			transaction.commit()
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Every fragment gets every result, so each one must check the request code itself.
		for (fragment in supportFragmentManager.fragments) {
			fragment.onActivityResult(requestCode, resultCode, data)
		}
	}
}
