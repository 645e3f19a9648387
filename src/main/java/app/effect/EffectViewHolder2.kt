/*
 * Fills one effect grid cell with a name, a weekly diamond price and a preview. Type 0 effects are
 * drawn by AvatarBinder. Other effects play a looping animation in effect_anim through
 * EffectManager, using the effect's demo when the demo's id is positive.
 */
package app.effect

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.avatar2.AvatarBinder
import app.model2.Effect
import app.model2.EffectManager
import app.util2.AppHelper
import com.tortefen.mykara.R
import com.tortefen.mykara.utils.LottieAnimationViewEx

class EffectViewHolder2(view:View): RecyclerView.ViewHolder(view){
    lateinit var effect:Effect
    fun bind(effect:Effect, onBuyClick:(Effect) -> Unit){
        this.effect = effect
        itemView.findViewById<TextView>(R.id.effect_name)!!.text = effect.name
        // diamondsW is truncated to Int and then formatted by AppHelper with one decimal place.
        itemView.findViewById<TextView>(R.id.diamond_amount)!!.text = AppHelper.formatWithDecimals(effect.diamondsW.toInt(),1)
        // The period label becomes "/" followed by the week string, shown beside the price.
        itemView.findViewById<TextView>(R.id.period)!!.text = String.format("/%s", itemView.context.getString(R.string.subscript_week))
        if(effect.type == 0){ //avatar frame
            AvatarBinder.bindAvatarFrameItem(itemView.context,effect, itemView)
        }else if(effect.demo != null){
            val effectImg = itemView.findViewById<LottieAnimationViewEx>(R.id.effect_anim)!!
            // A demo whose id is 0 or below falls back to animating the effect itself, just like
            // the null-demo branch.
            if(effect.demo!!.id > 0){
                EffectManager.playEffect(itemView.context, effect.demo,  effectImg, true,)
            }else{
                EffectManager.playEffect(itemView.context, effect,  effectImg, true,)
            }

        }else{
            val effectImg = itemView.findViewById<LottieAnimationViewEx>(R.id.effect_anim)!!
            EffectManager.playEffect(itemView.context, effect,  effectImg, true)
        }
    }
}
