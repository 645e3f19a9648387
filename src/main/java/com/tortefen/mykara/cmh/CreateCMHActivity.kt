/*
 * Shows one CreateCmhFragment as the whole screen content and passes each activity result on to
 * the fragments in the support fragment manager.
 */
package com.tortefen.mykara.cmh

import android.content.Intent
import android.os.Bundle
import app.message.create.CreateCmhFragment
import com.tortefen.mykara.activity.BaseAppCompatActivity

class CreateCMHActivity : BaseAppCompatActivity() {

	private var cmhFragment: CreateCmhFragment? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// After a recreation, the manager has already restored the tagged fragment. Reusing it
		// stops a second copy from being added on top.
		val fmlFragment = supportFragmentManager.findFragmentByTag("createCMHFragment") as CreateCmhFragment?
		if (fmlFragment != null) {
			cmhFragment = fmlFragment
		}
		if (cmhFragment == null) {
			cmhFragment = CreateCmhFragment()
			val fmlCmhFragment = supportFragmentManager.beginTransaction()
			fmlCmhFragment.add(android.R.id.content, cmhFragment!!, "createCMHFragment")
			fmlCmhFragment.commit()
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// The loop reaches fragments that started a request through the activity rather than
		// through themselves.
		for (fragment in supportFragmentManager.fragments) {
			fragment.onActivityResult(requestCode, resultCode, data)
		}
	}
}
