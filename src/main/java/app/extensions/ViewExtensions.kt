/*
 * Helpers that hide or show a possibly null view, doing nothing for null, and report whether the
 * active network is connected.
 */
package app.extensions

import android.content.Context
import android.net.ConnectivityManager
import android.view.View

fun View?.hide() {
    this?.visibility = View.GONE
}

fun View?.show() {
    this?.visibility = View.VISIBLE
}

/** True when the device has a connected network. */
@Suppress("DEPRECATION")
val Context.isOnline: Boolean
    get() {
        // A missing service or one of another type makes the as? cast null, so the property
        // reports offline instead of throwing.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }
