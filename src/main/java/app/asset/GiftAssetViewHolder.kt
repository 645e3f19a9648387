/*
 * Binds one gift row: a title with a stack count, and a preview that is either a Lottie effect or
 * a loaded thumbnail. It also sets up an action button whose label, colours and visibility come
 * from the gift's open link, type and exchange fields, plus a pieces counter for type 5. The
 * adapter calls bind and then attaches the button's click handler separately, using its own type
 * checks to decide which listener method runs.
 */
package app.asset

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.json.Translator
import app.model2.EffectManager
import app.model2.RewardConfig
import app.util.NetworkUtils
import app.util.ViewUtils
import app.util2.AppHelper
import com.tortefen.mykara.R
import com.tortefen.mykara.utils.LottieAnimationViewEx

class GiftAssetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Replaced on every bind, so it always holds the gift of the row's current position.
     */
    lateinit var donation: RewardConfig
    fun bind(assetComponent: LevelState){
        val exitEnd = ViewUtils.findTextView(itemView,R.id.tv_exchange)
        val title = ViewUtils.findTextView(itemView,R.id.tv_gift_title)
         donation = assetComponent.gift
        val gift_pieces = ViewUtils.findTextView(itemView,R.id.tv_gift_pieces)
        // A stacked gift shows its count, for example a name followed by " x 3" for an amount of
        // 3; an amount of 1 or less shows the bare name.
        if(donation.amount>1){
            title.setText(donation.name + " x "+ donation.amount)
        }else{
            title.setText(donation.name)
        }



        // A gift with a thumb effect plays it in the Lottie view and hides the static image;
        // otherwise the image is shown and filled by loadThumb. One of the two is always hidden so
        // recycled rows don't show both.
        val effect = donation.getThumbEffect()
        if (effect != null) {
            NetworkUtils.show(ViewUtils.findView(itemView, R.id.effect_present))
            NetworkUtils.hide(ViewUtils.findView(itemView, R.id.img_gift))
            val context = itemView.getContext()

            EffectManager.playEffect(
                    context,
                    effect,
                    ViewUtils.findView(itemView, R.id.effect_present) as LottieAnimationViewEx,
                    EffectManager.isAboveAndroid7()
            )
        } else {
            NetworkUtils.hide(ViewUtils.findView(itemView, R.id.effect_present))
            NetworkUtils.show(ViewUtils.findView(itemView, R.id.img_gift))
            donation.loadThumb(ViewUtils.findImageView(itemView,R.id.img_gift))
        }



        // Branches are tried in order and the first match sets the button. An open link outranks
        // every type and uses a packed ARGB text colour instead of the diamond colour resource.
        if (!AppHelper.isEmptyOrNull(donation.openLink)) {
            exitEnd.setVisibility(View.VISIBLE)
            exitEnd.setText(itemView.getContext().getResources().getString(R.string.use))
            exitEnd.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.bg_border_1_diamond))
            exitEnd.setTextColor(AppHelper.packArgb(0xFF, 0x5D, 0xAB, 0xDD))
        }
        else if (donation.type == 5) {
            exitEnd.setVisibility(View.VISIBLE)
            exitEnd.setText(itemView.getContext().getResources().getString(R.string.use))
            exitEnd.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.bg_border_1_diamond))
            exitEnd.setTextColor(itemView.getContext().getResources().getColor(R.color.diamond))
        }else if(donation.type ==3) {
            exitEnd.setVisibility(View.VISIBLE)
            exitEnd.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.bg_border_1_diamond))
            exitEnd.setText(R.string.lixi_open)

        }else if(donation.type ==4) {
            exitEnd.setVisibility(View.VISIBLE)
            exitEnd.setText(itemView.getContext().getResources().getString(R.string.open_lucky))
            exitEnd.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.bg_border_1_diamond))
            exitEnd.setTextColor(itemView.getContext().getResources().getColor(R.color.diamond))
        }else if (donation.type == 2 || donation.type >= 5) {
            exitEnd.setVisibility(View.VISIBLE)
            exitEnd.setText(itemView.getContext().getResources().getString(R.string.use))
            exitEnd.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.bg_border_1_diamond))
            exitEnd.setTextColor(itemView.getContext().getResources().getColor(R.color.diamond))
        }else if (donation.type == 1){
            exitEnd.setVisibility(View.VISIBLE)
            exitEnd.setText(itemView.getContext().getResources().getString(R.string.share))
            exitEnd.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.bg_border_1_diamond))
            exitEnd.setTextColor(itemView.getContext().getResources().getColor(R.color.diamond))
        } else if(donation.type == 7 || donation.type == 9){
            exitEnd.setVisibility(View.VISIBLE)
            exitEnd.setText(itemView.getContext().getResources().getString(R.string.use))
            exitEnd.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.bg_border_1_diamond))
            exitEnd.setTextColor(itemView.getContext().getResources().getColor(R.color.diamond))

        }
        else if(donation.exDiamonds > 0.0){
            exitEnd.setVisibility(View.VISIBLE)
            exitEnd.setText(itemView.getContext().getResources().getString(R.string.diamond_exchange))
            exitEnd.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.bg_border_1_diamond))
            exitEnd.setTextColor(itemView.getContext().getResources().getColor(R.color.diamond))

        } else if (donation.exBeans > 0.0) {
            exitEnd.setText(itemView.getContext().getResources().getString(R.string.bean_exchange))
            exitEnd.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.bg_border_1_bean))
            exitEnd.setTextColor(itemView.getContext().getResources().getColor(R.color.bean))
            exitEnd.setVisibility(View.GONE)

        } else if (donation.point < 0) {
            exitEnd.setVisibility(View.VISIBLE)
            exitEnd.setText(itemView.getContext().getResources().getString(R.string.hide))
            exitEnd.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.bg_border_1_diamond))
            exitEnd.setTextColor(itemView.getContext().getResources().getColor(R.color.diamond))
        } else {
            // No action applies, so the button is hidden.
            exitEnd.setVisibility(View.GONE)
        }



            // Type 5 shows collected pieces out of the total, for example "3/10" for amount 3 and
            // pieces 10; every other type hides the counter.
            if (donation.type == 5 ) {
                NetworkUtils.show(ViewUtils.findView(itemView, R.id.tv_gift_pieces))
                val gift_pieces = ViewUtils.findTextView(itemView,R.id.tv_gift_pieces)
                gift_pieces.setText(String.format("%d/%d", donation.amount, donation.pieces))
            } else {
                NetworkUtils.hide(ViewUtils.findView(itemView, R.id.tv_gift_pieces))
            }
            // A non-empty openTitle replaces the button label chosen above after translation, but
            // leaves its visibility, so a hidden button stays hidden.
            if (!TextUtils.isEmpty(donation.openTitle) ) {
                exitEnd.setText(Translator.getInstance().translate(donation.openTitle))
            }

            }

}
