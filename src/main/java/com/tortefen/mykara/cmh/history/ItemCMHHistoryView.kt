package com.tortefen.mykara.cmh.history

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.tortefen.mykara.R
import app.ui.StyleableIds
import app.util.ViewUtils.findTextView

/**
 * Purpose: 1. this clazz for cmh history item view
 *
 */
class ItemCMHHistoryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // The layout is inflated with this view as its parent, so tv_title and tv_description
        // become children found by findTextView.
        View.inflate(context, R.layout.item_cmh_history_view, this)
        // Attributes exist only when built from XML; built in code, the texts stay as the layout
        // sets them.
        if (attrs != null) {
            applyAttributes(attrs)
        }
    }

    /**
     * Purpose: 1. parse info of CMH and inflate to UI
     *
     * @param attrs
     */
    private fun applyAttributes(attrs: AttributeSet) {

        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ItemCMHHistoryView, 0, 0)
        // The TypedArray must be recycled even if setting text throws, hence the finally.
        try {
            findTextView(this, R.id.tv_title).text = a.getString(0)
            findTextView(this, R.id.tv_description).text = a.getString(1)
        } finally {
            a.recycle()
        }
    }

    /**
     * Purpose: 1. Set description content
     *
     * @param content
     */
    fun setDescriptionText(content: String) {
        findTextView(this, R.id.tv_description).text = content
    }
}
