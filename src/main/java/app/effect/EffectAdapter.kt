/*
 * Feeds a staggered grid of effects for one type, with a title header row on top. loadEffects
 * fetches the list from the current profile's client and inserts a placeholder entry with id -10
 * at index 0. getItemViewType turns that entry into view type 0 (header) and every other entry
 * into 1. onCreateViewHolder picks the item layout from the selected type, and onBindViewHolder
 * makes the header span the grid and sends item taps to onClickItem. loadEffects and both
 * callbacks must be set before the list binds.
 */
package app.effect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.model2.Effect
import v9.AppConfig
import app.util.ViewUtils
import com.tortefen.mykara.R

class EffectAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * Lateinit, so getItemCount throws until loadEffects has assigned it.
     */
    lateinit var effects:ArrayList<Effect>
    lateinit var onBuyClick:(Effect) -> Unit
    lateinit var onClickItem:(Effect) -> Unit
    /**
     * Set by loadEffects and read later for the header title and the item layout choice.
     */
    private  var selectedType:Int = 0
    override fun getItemCount(): Int = effects.size
    override fun getItemViewType(position: Int): Int {

        // Example: after loadEffects returns two effects, position 0 holds the placeholder and
        // gives 0, and positions 1 and 2 give 1.
        return if(effects[position].id == -10L){
            0
        }else{
            1
        }

    }
    fun loadEffects(type:Int){
        selectedType = type
        effects = AppConfig.getCurrentProfile().client.getEffects(selectedType, true)
        // an entry with id -10 is shown as the header row
        if(effects.size > 0){
            if(effects[0].id == -10L){
                //ignore
            }else{
                val effect = Effect().apply {
                    id = -10
                }
                effects.add(0, effect)
            }
        }

    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is HeaderViewHolder){
            holder.bindTitle(selectedType)
            val params = holder.itemView.layoutParams
            // isFullSpan stretches the header across every column instead of filling one cell.
            if(params is StaggeredGridLayoutManager.LayoutParams){
                params.isFullSpan = true
            }
        }else{
            // Positions index effects directly, so with a header the real effects start at
            // position 1.
            val effect = effects[position]
            (holder as EffectViewHolder2).bind(effect, onBuyClick)
            holder.itemView.setOnClickListener {
                onClickItem(effect)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view:View
        if(viewType == 0){
            view = LayoutInflater.from(parent.context).inflate(R.layout.header_buy_effect,parent, false)
            return HeaderViewHolder(view)
        }else{
            // Types 0 and 1 share the standard item layout, 5 uses the vip layout and any other
            // type uses the large one.
            if(selectedType == 0){
                view = LayoutInflater.from(parent.context).inflate(R.layout.effect_forbuyding_item,parent, false)
            }else if(selectedType == 5){
                view = LayoutInflater.from(parent.context).inflate(R.layout.effect_forbuyding_item_vip,parent, false)
            }else if(selectedType == 1){
                view = LayoutInflater.from(parent.context).inflate(R.layout.effect_forbuyding_item,parent, false)
            }else{
                view = LayoutInflater.from(parent.context).inflate(R.layout.effect_forbuyding_item_large,parent, false)
            }

            return EffectViewHolder2(view)
        }
    }
    inner class HeaderViewHolder(view:View): RecyclerView.ViewHolder(view){
        /**
         * A type with no branch here, such as 4, keeps whatever title text the inflated layout
         * holds.
         */
        fun bindTitle(type:Int){
            val tvTitle = ViewUtils.findTextView(itemView, R.id.effect_type_title)
            when(type){
                0 -> tvTitle.text = itemView.context.getText(R.string.effect_avatar_title)
                1 -> tvTitle.text = itemView.context.getText(R.string.effect_room_title)
                2 -> tvTitle.text = itemView.context.getText(R.string.effect_room_avatar)
                3 -> tvTitle.text = itemView.context.getText(R.string.effect_room_nonselfie)
                5 -> tvTitle.text = itemView.context.getText(R.string.effect_vip_title)
            }

        }
    }

  
    companion object {}
}
