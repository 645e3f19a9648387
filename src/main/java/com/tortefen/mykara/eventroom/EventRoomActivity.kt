/*
 * Opens an event screen. openEvent sends new-style events to ActivityEventWeb. Other events are
 * stored in a static field, and this activity is started for them. On creation, the activity
 * builds an EventFragment from that field and makes it the screen content.
 */
package com.tortefen.mykara.eventroom

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.BaseAppCompatActivity
import com.tortefen.mykara.eventroom_newstyle.ActivityEventWeb
import app.event2.EventFragment
import app.util2.AppHelper
import app.model2.Event

class EventRoomActivity : BaseAppCompatActivity() {

	private var eventFragment: EventFragment? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The event comes from the static field set by openEvent. The new fragment replaces one
		// restored after a recreation, which holds no event.
		eventFragment = EventFragment.newInstance2(pendingEvent)
		val transaction = supportFragmentManager.beginTransaction()
		transaction.replace(android.R.id.content, eventFragment!!, "eventRoomFragment")
		transaction.commit()
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		for (fragment in supportFragmentManager.fragments) {
			fragment.onActivityResult(requestCode, resultCode, data)
		}
	}

	companion object {
		/**
		 * Shared across instances. It is read in onCreate and replaced on the next openEvent call.
		 */
		private var pendingEvent: Event? = null

		/**
		 * alternateUI only matters for new-style events, where it picks mode 2 instead of 1. An
		 * empty or null event name falls back to the string resource R.string.event.
		 */
		fun openEvent(activity: Activity, event: Event, alternateUI: Boolean) {
			if (event.isNewStyle()) {
				var name = event.name
				if (AppHelper.isEmptyOrNull(name)) {
					name = activity.getString(R.string.event)
				}
				ActivityEventWeb.launch(name, event, if (alternateUI) 2 else 1, activity)
			} else {
				// Must be set before startActivity, because onCreate reads it when the activity
				// starts.
				pendingEvent = event
				activity.startActivity(Intent(activity, EventRoomActivity::class.java))
			}
		}
	}
}
