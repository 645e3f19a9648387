package app.roomlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseDialogFragment
import app.melmevan.NewsMessage
import app.util.ViewUtils.findViewById
import app.model2.Room
import com.tortefen.mykara.R

/**
 * Build only through create(): news, room and onCallback are lateinit and are read as soon as the
 * view is made, so a sheet made any other way (e.g. recreated by the system) closes itself.
 */
class NewsActionSheet : BaseDialogFragment() {
	private lateinit var onCallback: (id: Int, news: NewsMessage) -> Unit

	lateinit var news : NewsMessage
	lateinit var room : Room

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setStyle(STYLE_NORMAL, R.style.ReportDialogTheme)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.actionsheet_melmevan, container, false)
		// Recreated by the system without its news, room and callback: only the bare layout.
		if (!::news.isInitialized) return view
		val canDelete = room.currentUser.isSelf() || news.sender.isSelf()

		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The recreated sheet has nothing to act on, so it closes.
		if (!::news.isInitialized) return dismiss()

		val isRoomOwner = room.currentUser.isSelf()
		val isSender = news.sender.isSelf()

		// Delete is offered to the room's current user when that user is self, or to the sender.
		if (isRoomOwner || isSender) {
			findViewById(view, R.id.lnDelete).visibility = View.VISIBLE
		} else {
			findViewById(view, R.id.lnDelete).visibility = View.GONE
		}

		// Edit is offered only to the sender; otherwise the row is hidden.
		if (news.sender.isSelf()) {
			findViewById(view, R.id.lnEdit).setOnClickListener {
				dismiss()
				onCallback(1, news)
			}
		} else {
			findViewById(view, R.id.lnEdit).visibility = View.GONE
		}

		// Callback ids are 1 edit, 2 copy and 3 delete. Each action dismisses the sheet before
		// calling back.
		findViewById(view, R.id.lnCopy).setOnClickListener {
			dismiss()
			onCallback(2, news)
		}
		findViewById(view, R.id.lnDelete).setOnClickListener {
			dismiss()
			onCallback(3, news)
		}
		findViewById(view, R.id.lnCancel).setOnClickListener { dismiss() }
	}

	companion object Factory {
		fun create(
            news: NewsMessage, room: Room,
			callback: (which: Int, news: NewsMessage) -> Unit): NewsActionSheet {
			val sheet = NewsActionSheet()
			sheet.news = news
			sheet.room = room
			sheet.onCallback = callback
			return sheet
		}
	}
}
