/*
 * Result callback that ignores whatever it is given, including a null result.
 */
package com.tortefen.livekara.liveroom

import app.image.ResultCallback
import app.model2.ApiError

class NoOpResultListenerTwo : ResultCallback {
    override fun onLoaded(result: ApiError?) {}
}
