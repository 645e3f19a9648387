/*
 * Adds view helpers and a network check: hide and show do nothing on a null view, while the find
 * helpers throw when the receiver or the view is missing.
 */
package extensions

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView

fun View?.hide() {
    this?.visibility = View.GONE
}

fun View?.show() {
    this?.visibility = View.VISIBLE
}

/**
 * Both find helpers throw NullPointerException when the receiver is null or no view has the id.
 */
fun View?.findImageView(id: Int): ImageView = this!!.findViewById<ImageView>(id)!!

fun View?.findTextView(id: Int): TextView = this!!.findViewById<TextView>(id)!!

/** True when the device has a connected network. */
@Suppress("DEPRECATION")
fun isNetworkAvailable(context: Context): Boolean {
    // When the service is not a ConnectivityManager, the answer is false.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val info = cm.activeNetworkInfo
    return info != null && info.isConnected
}
