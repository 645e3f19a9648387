/*
 * Draws one prize cell. bind first hides every panel, then reveals only the panel that matches the
 * prize type and fills in its amount or artwork. It also builds a rounded background that changes
 * with the view's selected state, taking its colors from the RewardConfig's tint list.
 * setRootContentSelected flips the selected flag on the same root view that carries this
 * background, so selecting the cell is enough to swap between the normal and selected drawables.
 */
package com.tortefen.mykara.assets.dorvotor

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import com.tortefen.mykara.R
import com.tortefen.mykara.utils.FrameLayoutQuare
import com.tortefen.mykara.utils.LottieAnimationViewEx
import extensions.hide
import extensions.show
import app.model2.RewardConfig
import app.model2.EffectManager
import app.model2.Present
import app.util.ViewUtils

class ItemDorvoTorView : FrameLayoutQuare {

    /**
     * bind sets this, so reading it before the first bind throws because it is lateinit.
     */
    lateinit var msPresentLuckyItem: Present

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    /**
     * This runs before either constructor body, so the layout's children exist by the time bind
     * looks them up.
     */
    init {
        View.inflate(context, R.layout.item_lucky_present_view, this)
    }

    fun setRootContentSelected(selected: Boolean) {
        ViewUtils.findView(this, R.id.root_content_view).isSelected = selected
    }

    fun bind(msPresent: Present, mDonation: RewardConfig) {
        this.msPresentLuckyItem = msPresent
        // Everything is hidden first so that a reused view shows nothing left from its previous
        // prize. The when then reveals only the panel for this type, and any type outside 0 to 4
        // leaves all panels hidden.
        ViewUtils.findView(this, R.id.view_lost_turn).hide()
        ViewUtils.findView(this, R.id.view_diamond).hide()
        ViewUtils.findView(this, R.id.view_beans).hide()
        ViewUtils.findView(this, R.id.view_exps).hide()
        ViewUtils.findView(this, R.id.view_present).hide()
        ViewUtils.findView(this, R.id.tv_piece_amount).hide()
        // 0 diamond, 1 exp, 2 lost turn, 3 present, 4 beans
        when (msPresentLuckyItem.type) {
            0 -> {
                ViewUtils.findView(this, R.id.view_diamond).show()
                ViewUtils.findTextView(this, R.id.tv_diamond_number).text = msPresentLuckyItem.amount.toInt().toString()
            }
            1 -> {
                ViewUtils.findView(this, R.id.view_exps).show()
                ViewUtils.findTextView(this, R.id.tv_exps_number).text = msPresentLuckyItem.amount.toInt().toString()
            }
            2 -> {
                ViewUtils.findView(this, R.id.view_lost_turn).show()
            }
            3 -> {
                ViewUtils.findView(this, R.id.view_present).show()
                val item = msPresentLuckyItem.presentItem
                val effect = item.thumbEffect
                // A present with a thumbnail effect plays it in the effect view; otherwise the
                // static image is loaded. Only one of the two is made visible.
                if (effect != null) {
                    ViewUtils.findView(this, R.id.effect_present).show()
                    ViewUtils.findView(this, R.id.img_present).hide()
                    EffectManager.playEffect(context, effect, ViewUtils.findView(this, R.id.effect_present) as LottieAnimationViewEx, true)
                } else {
                    ViewUtils.findView(this, R.id.effect_present).hide()
                    ViewUtils.findView(this, R.id.img_present).show()
                    item.loadThumb(ViewUtils.findImageView(this, R.id.img_present))
                }

                // With an amount of 3 the badge reads x3. An amount of 1 or less leaves the badge
                // hidden, as set by the reset above.
                if (msPresentLuckyItem.amount > 1) {
                    ViewUtils.findView(this, R.id.tv_piece_amount).visibility = View.VISIBLE
                    ViewUtils.findTextView(this, R.id.tv_piece_amount).text = "x%d".format(msPresentLuckyItem.amount.toInt())
                }

                // Presents whose type5 is 5 show the count in this label instead of the present's
                // name.
                if (item.type5 == 5) {
                    ViewUtils.findTextView(this, R.id.tv_piece_number_or_name).text = "x%d".format(msPresentLuckyItem.amount.toInt())
                } else {
                    ViewUtils.findTextView(this, R.id.tv_piece_number_or_name).text = msPresentLuckyItem.presentItem.name
                }
            }
            4 -> {
                ViewUtils.findView(this, R.id.view_beans).show()
                ViewUtils.findTextView(this, R.id.tv_bean_number).text = msPresentLuckyItem.amount.toInt().toString()
            }
        }
        // Both backgrounds share a 10 dp corner radius, and only the selected one gets a 2 dp
        // stroke.
        val selectedBg = GradientDrawable()
        val normalBg = GradientDrawable()
        selectedBg.shape = GradientDrawable.RECTANGLE
        selectedBg.cornerRadius = ViewUtils.dpToPx(10).toFloat()

        // These defaults apply when mDonation.parseTintColors() returns fewer than three entries. Index 0
        // is the normal fill, 1 is the selected stroke and 2 is the selected fill. With two
        // colors, the selected fill keeps the default red.
        var colorNormal = Color.parseColor("#32E9E9E9")
        var colorSelected = Color.parseColor("#fffde672")
        var colorCenter = Color.parseColor("#ffff4443")
        val colors = mDonation.parseTintColors()
        if (colors.size >= 1) {
            colorNormal = colors[0]
        }
        if (colors.size >= 2) {
            colorSelected = colors[1]
        }
        if (colors.size >= 3) {
            colorCenter = colors[2]
        }
        normalBg.setColor(colorNormal)


        normalBg.shape = GradientDrawable.RECTANGLE
        normalBg.cornerRadius = ViewUtils.dpToPx(10).toFloat()
        selectedBg.setColor(colorCenter)
        selectedBg.setStroke(ViewUtils.dpToPx(2), colorSelected)


        // The selected entry goes first because a StateListDrawable uses the first entry that
        // matches, and the empty state set matches every state. In the reverse order the normal
        // background would always win.
        val sld = StateListDrawable()
        sld.addState(intArrayOf(android.R.attr.state_selected), selectedBg)
        sld.addState(intArrayOf(), normalBg)
        ViewUtils.findView(this, R.id.root_content_view).background = sld
    }
}
