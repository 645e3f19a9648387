/*
 * Builds one RecyclerView row for a single effect category. It fills the row with tappable effect
 * cells in one or two horizontal lines. bind maps the row position to a category and calls
 * populate, which assembles the list of subscriptions, decides whether the row is shown at all,
 * and sizes and splits the cells. onClickEffect must be assigned before any cell is tapped.
 */
package app.effect

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import audio.DisplayUtils
import app.model2.Effect
import app.model2.Subscription2
import v9.AppConfig
import com.tortefen.mykara.R

class EffectRowHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Category passed to populate. The buy-more button reports it, so it is only meaningful after
     * populate has run.
     */
    private var effectType = 0
    private val items =
        ArrayList<EffectViewHolder>()
    lateinit var tvTitle: TextView
    lateinit var buyMoreView: TextView
    lateinit var context: Context
    lateinit var onClickEffect: (Any, Effect) -> Unit
    lateinit var layout1: LinearLayout
    lateinit var layout2: LinearLayout

    /**
     * Refreshes the selected-state check mark on every cell built by the last populate call.
     */
    fun releaseItems() {
        for (cartItem in items) {
            cartItem.updateCheckVisibility()
        }
    }

    // Appends up to two effects of this type that are not yet in the list.
    private fun addMissingEffects(subscriptions: ArrayList<Subscription2>, type: Int) {
        // Only effects missing from the list are added. Counting stops after two additions, so a
        // single-entry list grows to at most three cells.
        val effects = AppConfig.getCurrentProfile().client.getVisibleEffects(type)
        if (effects != null) {
            var i = 0
            for (effect in effects) {
                var found = false
                for (item in subscriptions) {
                    if (item.effect != null && effect.id == item.effect!!.id) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    val item = Subscription2()
                    item.effect = effect
                    subscriptions.add(item)
                    i++
                }
                if (i >= 2) {
                    return
                }
            }
        }
    }

    /**
     * Row positions 0, 1 and 2 map to categories 0, 1 and 5.
     */
    fun bind(type: Int, buymore: (Int) -> Unit) {
        val view = itemView
        context = view.context
        tvTitle = view.findViewById(R.id.effect_type_title)!!
        buyMoreView = view.findViewById(R.id.effect_buy_more)!!
        itemView.findViewById<View>(R.id.effect_buy_more_btn)!!
            .setOnClickListener { buymore(effectType) }
        val itemSize = DisplayUtils.getScreenWidth().toInt() / 3
        layout1 = view.findViewById(R.id.list1)!!
        layout1.removeAllViews()
        layout2 = view.findViewById(R.id.list2)!!
        layout2.removeAllViews()
        when (type) {
            0 -> populate(0)
            1 -> populate(1)
            2 -> populate(5)
        }
    }

    /**
     * Category 1 gets an extra entry built from Effect.create placed at the front. Categories 0
     * and 5 use only the client's items.
     */
    fun populate(type: Int) {
        var item: Subscription2?
        effectType = type
        items.clear()
        if (type == 0) {
            item = null
            tvTitle.text = context.getText(R.string.effect_avatar_title)
        } else if (type != 1) {
            item = null
            if (type == 5) {
                tvTitle.text = context.getText(R.string.effect_vip_title)
            }
        } else {
            tvTitle.text = context.getText(R.string.effect_room_title)
            item = Subscription2()
            item.effect = Effect.create(context, effectType)
        }
        val itemList: ArrayList<Subscription2> =
            AppConfig.getCurrentProfile().client.getEffectItems(type)

        val temporaryList = ArrayList(itemList)
        if (item != null) {
            temporaryList.add(0, item)
        }
        // A row with exactly one entry is padded with visible effects of the same category.
        if (temporaryList.size == 1) {
            addMissingEffects(temporaryList, type)
        }
        if (temporaryList.size == 0) {
            itemView.visibility = View.GONE
            return
        }
        itemView.visibility = View.VISIBLE
        val widthDivisor = 8
        for (i in temporaryList) {
            // If any entry other than the category 1 placeholder lacks an effect or has id 0, the
            // whole row is hidden.
            if (i != item && (i.effect == null || i.effect!!.id == 0L)) {
                itemView.visibility = View.GONE
                return
            }
        }
        // Up to 6 cells each take a third of the screen. With more cells, an eighth of the width
        // is removed first, so a 1080 px screen gives (1080 - 135) / 3 = 315 px.
        val itemWidth = if (temporaryList.size <= 6) {
            DisplayUtils.getScreenWidth().toInt() / 3
        } else {
            val width = DisplayUtils.getScreenWidth().toInt()
            (width - width / widthDivisor) / 3
        }
        // Three or fewer cells fit in the first line, and the second line is hidden.
        if (temporaryList.size <= 3) {
            layout1.visibility = View.VISIBLE
            layout2.visibility = View.GONE
            for (i in temporaryList) {
                val cartItem =
                    EffectViewHolder().configure(context, itemWidth)
                cartItem.bind(i)
                items.add(cartItem)
                val menuItem = cartItem.rootView
                layout1.addView(menuItem)
                menuItem.setOnClickListener { view: View -> onClickEffect(this@EffectRowHolder, i.effect) }
            }
        } else {
            layout1.visibility = View.VISIBLE
            layout2.visibility = View.VISIBLE
            // The first line gets the larger half. For example, 5 cells split into 3 and 2, and 7
            // cells into 4 and 3. With 4 cells, last becomes 3, giving 3 and 1.
            val splitIndex =
                if (temporaryList.size % 2 == 0) temporaryList.size / 2 else temporaryList.size / 2 + 1
            val last = if (temporaryList.size == 4) splitIndex + 1 else splitIndex
            for (i in 0 until temporaryList.size) {
                val cartItem =
                    EffectViewHolder().configure(context, itemWidth)
                cartItem.bind(temporaryList[i])
                items.add(cartItem)
                val menuItem = cartItem.rootView
                menuItem.setOnClickListener { view: View -> onClickEffect(this@EffectRowHolder, temporaryList[i].effect) }
                if (i < last) {
                    layout1.addView(menuItem)
                } else {
                    layout2.addView(menuItem)
                }
            }
        }
    }
}
