/*
 * Shows a fixed list of one or three rows, each an EffectRowHolder inflated from the same layout.
 * getItemViewType turns the position into a type code (0→1, 1→3, 2→5). onBindViewHolder passes
 * that code and the buy-more callback to the holder's bind, and onCreateViewHolder gives each new
 * holder the click callback. Both callbacks are lateinit, so the owner must assign them before the
 * list first creates or binds a row. hasMoreItems picks the row count, so the list must be redrawn
 * after it changes.
 */
package app.effect2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.effect.EffectRowHolder
import app.model2.Effect
import com.tortefen.mykara.R

class EffectManagerAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var hasMoreItems = false
    /**
     * Receives an Int from the row holder; the fragment routes it to its store screen.
     */
    lateinit var onBuyMoreClick: (type :Int) -> Unit
    lateinit var onClickEffect: (sender : Any, effect:Effect) -> Unit
    override fun getItemCount(): Int {
        // With hasMoreItems true the rows are positions 0, 1 and 2, which map to types 1, 3 and 5;
        // otherwise only position 0 (type 1) exists.
        return if (hasMoreItems) 3 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        // Binds with the type code rather than the position, so position 2 binds with 5.
        val itemType = getItemViewType(index)
        if (holder is EffectRowHolder) {
           holder.bind(itemType, onBuyMoreClick)
        }
        if (holder is EffectRowHolder) {
           holder.bind(itemType, onBuyMoreClick)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Type 1 gets an EffectRowHolder; every other type gets a EffectRowHolder, all built
        // from the same layout.
        if (viewType != 1) {
            if (viewType != 3) {
                val holder: EffectRowHolder
                if (viewType != 5) {
                    holder = EffectRowHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.effect_type_subscripted,
                            parent,
                            false
                        )
                    )
                    // Must be set before the holder is returned so a tap on this row reaches the
                    // owner; reading the callback before it is assigned throws
                    // UninitializedPropertyAccessException.
                    holder.onClickEffect = onClickEffect
                } else {
                    holder = EffectRowHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.effect_type_subscripted,
                            parent,
                            false
                        )
                    )
                    holder.onClickEffect = onClickEffect
                }
                return holder
            }
            val holder = EffectRowHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.effect_type_subscripted,
                    parent,
                    false
                )
            )
            holder.onClickEffect = onClickEffect
            return holder
        }
        val holder = EffectRowHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.effect_type_subscripted,
                parent,
                false
            )
        )
        holder.onClickEffect = onClickEffect
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // Positions outside 1 and 2, including 0, fall to type 1.
            1 -> 3
            2 -> 5
            else -> 1
        }
    }
}
