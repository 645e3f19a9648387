/*
 * Shows a form for requesting a song by name with an optional singer, and sends it to the server.
 * Once the activity is created it moves the action bar below the status bar, sets the title, and
 * wires the back and submit buttons. Submitting trims both fields and requires a non-blank song
 * name and a network connection before calling ServerApi.submitSong. On success the fields are
 * cleared; otherwise the returned error text is shown.
 */
package request

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import app.model2.ServerApi
import app.util.NetworkUtils
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment

class RequestBeatFragment: BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_request_beat, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val actionbar = ViewUtils.findView(view, R.id.actionbar)
        // The cast assumes the action bar sits in a ConstraintLayout. The top margin equals the
        // status bar height, and reassigning layoutParams applies the change.
        val paramActionbar = actionbar.layoutParams as ConstraintLayout.LayoutParams
        paramActionbar.topMargin = ViewUtils.getStatusBarHeight(requireContext())
        actionbar.layoutParams = paramActionbar

        ViewUtils.findTextView(view, R.id.tv_title).text = getString(R.string.request_beat)
        ViewUtils.findView(view, R.id.btn_back).setOnClickListener(this::onBackClick)
        ViewUtils.findView(view, R.id.btn_request_beat).setOnClickListener(this::onRequestClick)
    }

    private fun onBackClick(view: View) {
        // The keyboard is closed before leaving so it does not stay open over the previous screen.
        hideKeyboard()
        requireActivity().onBackPressed()
    }

    private fun onRequestClick(view: View) {
        submitRequest()
    }

    private fun submitRequest() {
        val edtSongName: EditText = ViewUtils.findEditText(view, R.id.edt_song_name)
        val edtSingerName: EditText = ViewUtils.findEditText(view, R.id.edt_singer_name)

        var songName: String = edtSongName.text.toString()
        var singerName: String = edtSingerName.text.toString()

        songName = songName.trim()
        singerName = singerName.trim()

        // Checked after trimming, so a name of only spaces is rejected; the singer name may be
        // empty.
        if (songName.isBlank()) {
            showErrorMessage(getString(R.string.song_name_must_not_be_empty))
            return
        }

        // Without a connection the request is never sent and only an error message is shown.
        if (!NetworkUtils.isConnected(requireContext())) {
            showErrorMessage(getString(R.string.internet_offline))
            return
        }

        ServerApi.submitSong(requireActivity(), songName, singerName) { result,
                                                                                        errorMessage ->
            if (!isAdded) return@submitSong
            // A null error message means success; the result value is not read.
            if (errorMessage == null) {
                showSuccessMessage(getString(R.string.success))
                edtSongName.setText("")
                edtSingerName.setText("")
            } else {
                showErrorMessage(errorMessage)
            }
        }
    }

}
