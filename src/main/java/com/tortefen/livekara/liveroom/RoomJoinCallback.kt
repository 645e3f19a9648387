/*
 * Handles the reply to a room lookup for the live room fragment. An active room state makes the
 * fragment go on to join, while any other state, and any request error, logs under the fragment's
 * tag and shows the same could-not-join message.
 */
package com.tortefen.livekara.liveroom

import com.tortefen.mykara.R
import app.model2.ApiPaths
import app.model2.ServerApi
import app.util2.AppHelper

class RoomJoinCallback(private val fragment: LiveRoomFragment) : ServerApi.ObjectCallback {
    override fun onSuccess(code: Int, responseObject: Any?) {
        // A successful call is not enough to join: for example, a code that differs from
        // ApiPaths.stateActive takes the same error path as onError.
        if (code == ApiPaths.stateActive) {
            AppHelper.logErrorWithTag(fragment.logTag, "roomById OK, doJoin...")
            // The join is only started from here, once the lookup has confirmed the state.
            fragment.joinRoomFromCallback(false)
        } else {
            AppHelper.logErrorWithTag(fragment.logTag, "roomById Error")
            fragment.showConnectErrorResource(R.string.room_error_could_no_join)
        }
    }

    override fun onError(code: Int, errorMessage: String?) {
        AppHelper.logErrorWithTag(fragment.logTag, "roomById Error $errorMessage")
        fragment.showConnectErrorResource(R.string.room_error_could_no_join)
    }
}
