/*
 * Handles the server's answer to a room action for the live room fragment: an error message is
 * shown as a toast, and otherwise the streamer is stopped and the host activity is closed.
 */
package com.tortefen.livekara.liveroom

import app.model2.BaseModel
import app.model2.ServerApi2
import app.model2.SessionManager
import app.util.ToastHelper

class JoinErrorHandler(private val fragment: LiveRoomFragment) :
    ServerApi2.ActionCallback2 {
    override fun onActionDone(
        userSession: SessionManager?,
        responseCode: Int,
        responseModel: BaseModel?,
        errorMessage: String?
    ) {
        // A non-null message keeps the room open, and only a null message leads to leaving it.
        if (errorMessage != null) {
            ToastHelper.showErrorToast(fragment.hostActivity, errorMessage)
        } else {
            // The streamer is stopped before the activity finishes; if hostActivity is null, the
            // safe call skips finish.
            fragment.stopMcStreamer()
            fragment.hostActivity?.finish()
        }
    }
}
