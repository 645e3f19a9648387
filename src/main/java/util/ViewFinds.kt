/*
 * Extension lookups that fail fast: a null receiver, or an id that is not found, throws a
 * NullPointerException instead of returning null.
 */
package util

import android.view.View
import android.widget.ImageView
import android.widget.TextView

fun View?.findChild(id: Int): View = this!!.findViewById<View>(id)!!

fun View?.findImageView(id: Int): ImageView = this!!.findViewById<ImageView>(id)!!

fun View?.findTextView(id: Int): TextView = this!!.findViewById<TextView>(id)!!
