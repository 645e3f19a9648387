/*
 * Finds a child by id on a nullable View and returns it with a non-null type; a null receiver or
 * an id with no match throws NullPointerException through !!.
 */
package app.util

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

fun View?.findView(id: Int): View = this!!.findViewById<View>(id)!!

fun View?.findImageView(id: Int): ImageView = this!!.findViewById<ImageView>(id)!!

fun View?.findTextView(id: Int): TextView = this!!.findViewById<TextView>(id)!!

fun View?.findRecyclerView(id: Int): RecyclerView = this!!.findViewById<RecyclerView>(id)!!

fun View?.findSwipeRefreshLayout(id: Int): SwipeRefreshLayout = this!!.findViewById<SwipeRefreshLayout>(id)!!
