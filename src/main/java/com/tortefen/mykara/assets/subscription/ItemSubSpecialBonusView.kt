/*
 * A row with an icon and a title, inflated from item_sub_special_bonus. Both can be set from XML
 * attributes, and the title can also be replaced at runtime through setDescriptionText.
 */
package com.tortefen.mykara.assets.subscription

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.tortefen.mykara.R
import extensions.findImageView
import extensions.findTextView
import app.ui.StyleableIds

class ItemSubSpecialBonusView : LinearLayout {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.item_sub_special_bonus, this)
        // Only instances inflated from XML carry attributes; with null attrs the layout's own icon
        // and title stay as they are.
        attrs?.let {
            applyAttributes(it)
        }
    }

    private fun applyAttributes(attrs: AttributeSet) {
        val typedArray = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.ItemSubSpecialBonus,
                0, 0)

        try {
            // Indexes 0 and 1 follow the order of R.styleable.ItemSubSpecialBonus. A 0 means no
            // icon was given, so the layout's image is kept.
            val srcResId = typedArray.getResourceId(0, 0)
            if (srcResId != 0) {
                findImageView(R.id.img_setting_item_icon).setImageResource(srcResId)
            }

            // A missing title attribute yields null, which clears the layout's text.
            findTextView(R.id.tv_setting_item_title).text = typedArray.getString(1)
        } finally {
            // Recycling in finally releases the TypedArray even if one of the lookups throws.
            typedArray.recycle()
        }
    }

    fun setDescriptionText(content: String) {
        findTextView(R.id.tv_setting_item_title).text = content
    }
}
