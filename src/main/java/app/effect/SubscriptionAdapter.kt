/*
 * Supplies two or three rows of subscribed effects, each an EffectRowHolder built from the same
 * layout. The row count depends on the current profile's groupChatMaxMembers flag. Position n maps
 * to view type n, and onBindViewHolder passes that type and onBuyMoreClick to the holder.
 * onClickEffect is handed to each holder when it is created, so both callbacks must be set before
 * the list is laid out.
 */
package app.effect

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model2.Effect
import v9.AppConfig
import com.tortefen.mykara.R

class SubscriptionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

     lateinit var onBuyMoreClick: (Int) -> Unit

     lateinit var onClickEffect: (Any, Effect) -> Unit
    override fun getItemCount(): Int {
        // When the flag is true, a third row with view type 2 appears; otherwise only types 0 and
        // 1 are shown.
        return if( AppConfig.getCurrentProfile().groupChatMaxMembers){
                3
        }else{
                2
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        // Every holder this adapter creates is an EffectRowHolder, so this check passes for every
        // row.
        if(holder is EffectRowHolder){
            holder.bind(type, onBuyMoreClick)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // All branches inflate the same layout and attach the same callback; the view type matters
        // only at bind time.
        when(viewType){
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.effect_type_subscripted, parent, false)
                val itemHolder = EffectRowHolder(view)
                itemHolder.onClickEffect = onClickEffect
                 return itemHolder
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.effect_type_subscripted, parent, false)
                val itemHolder = EffectRowHolder(view)
                itemHolder.onClickEffect = onClickEffect
                return itemHolder
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.effect_type_subscripted, parent, false)
                val itemHolder = EffectRowHolder(view)
                itemHolder.onClickEffect = onClickEffect
                return itemHolder

            }
        }
    }

    /**
     * The else branch is reached only for positions above 2, which getItemCount never produces.
     */
    override fun getItemViewType(position: Int): Int {
        when(position){
            0 -> return 0
            1 -> return 1
            2 -> return 2
            else -> return 0
        }
    }
    companion object {}
}
