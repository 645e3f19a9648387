package app.event2

import android.os.Bundle
import app.model2.Event
import com.tortefen.mykara.fragment.WebViewFragment

/**
 * The event's vote page (vote.php, with the user's auth and the event parameters) in a web view.
 */
class VoteFragment : WebViewFragment() {

    companion object {
        @JvmStatic
        fun newInstance(event: Event): VoteFragment = VoteFragment().apply {
            arguments = Bundle().apply {
                putString("url", event.getShareUrl(event.voteUrl))
                putString("title", "")
                putBoolean("hasTitle", false)
            }
        }
    }
}
