/*
 * Supplies the pages of a ViewPager that shows purchasable packs, one inflated card per item.
 * setPacks replaces the list, and because getItemPosition reports every page as gone, the pager
 * rebuilds each page. instantiateItem then fills the card according to whether the item is a
 * cash-priced or a diamond-priced pack, and wires its buy button to the callback set by
 * setOnClickBuyPack. Each page's view is itself the key object, which destroyItem and
 * isViewFromObject rely on.
 */
package app.subscription

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.billing.CashPack
import com.tortefen.mykara.R
import app.model2.BaseModel
import app.model2.StorePackage
import util.findChild
import util.findTextView

class SubscriptionPackAdapter : PagerAdapter() {
    /**
     * Backing list in page order; getCount and instantiateItem read it by position.
     */
    private val packs = ArrayList<BaseModel>()
    /**
     * Must be set through setOnClickBuyPack before any buy button is tapped, because reading an
     * unset lateinit property from the click handler throws.
     */
    private lateinit var onClickBuyPack: (BaseModel) -> Unit


    fun setPacks(listSub: List<BaseModel>) {
        packs.clear()
        packs.addAll(listSub)
        notifyDataSetChanged()
    }

    fun setOnClickBuyPack(onClickBuyPack: (BaseModel) -> Unit) {
        this.onClickBuyPack = onClickBuyPack
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int = packs.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val binding = LayoutInflater.from(container.context).inflate(
            R.layout.item_subscription_pack,
            container,
            false
        )

        val pack = packs[position]
        pack.let {
            // Items that are neither type leave the card as the layout defines it, but the buy
            // button below is still bound for them.
            when (it) {
                is CashPack -> {
                    binding.findChild(R.id.tv_subs_pack_price).visibility = View.VISIBLE
                    binding.findChild(R.id.view_price_diamond).visibility = View.GONE
                    binding.findTextView(R.id.tv_subs_pack_price).text = it.priceStr
                    binding.findTextView(R.id.tv_subs_pack_period).text = it.period
                    // A percent of 0 or below hides the badge; 15, for example, is shown as
                    // "-15%".
                    if (it.discountPercent > 0) {
                        binding.findChild(R.id.view_discount).visibility = View.VISIBLE
                        binding.findTextView(R.id.tv_discount).text =
                            String.format("-%d%%", it.discountPercent)
                    } else
                        binding.findChild(R.id.view_discount).visibility = View.GONE
                }
                is StorePackage -> {
                    // Diamond packs swap the plain price for the diamond price block, so 120
                    // diamonds shows "120".
                    binding.findChild(R.id.tv_subs_pack_price).visibility = View.GONE
                    binding.findChild(R.id.view_price_diamond).visibility = View.VISIBLE
                    binding.findTextView(R.id.tv_subs_pack_price_diamond).text =
                        String.format("%d", it.diamonds)
                    binding.findTextView(R.id.tv_subs_pack_period).text = it.duration
                    // Here the discount is already text, so any non-empty string is shown as it
                    // is.
                    if (it.discount.isNotEmpty()) {
                        binding.findChild(R.id.view_discount).visibility = View.VISIBLE
                        binding.findTextView(R.id.tv_discount).text = it.discount
                    } else
                        binding.findChild(R.id.view_discount).visibility = View.GONE
                }
            }

        }
        // The listener captures this page's item rather than its position.
        binding.findChild(R.id.btn_buy).setOnClickListener {
            onClickBuyPack(pack)
        }
        container.addView(binding)

        return binding
    }

    /**
     * Returning POSITION_NONE makes the pager destroy and re-instantiate every page on
     * notifyDataSetChanged, which is how setPacks refreshes cards already on screen.
     */
    override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE

    /**
     * instantiateItem returns the inflated view itself as the page key, so an identity comparison
     * is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
