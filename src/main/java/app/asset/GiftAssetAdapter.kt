/*
 * Feeds a RecyclerView that mixes gift rows, effect rows, two kinds of header and a show-all row,
 * choosing each row's layout from the LevelState level that getItemViewType returns. setItems
 * keeps the full list in allItems and a filtered copy in visibleItems, dropping gifts whose ids
 * are in the hidden-id list taken from the current profile. dismissItem adds to that list and
 * resetItems clears it. Clicks on a row are routed to the AssetActionListener, with the method
 * chosen from the gift's type and fields or the effect's type. The hide action is handled here by
 * dismissing the row.
 */
package app.asset

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed2.EmptyViewHolder
import app.model2.Effect
import app.model2.RewardConfig
import app.model2.ShopItem2
import app.model2.UserProfile
import v9.AppConfig
import app.util2.AppHelper
import com.tortefen.mykara.R
import com.tortefen.mykara.assets.gifthistory.GiftHistoryActivity
import java.util.Vector

class GiftAssetAdapter(private val listener: AssetActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * allItems holds everything passed to setItems; visibleItems is what the list actually shows.
     * getItemCount, getItemViewType and onBindViewHolder read only visibleItems, so every position
     * refers to it.
     */
    private val allItems: MutableList<LevelState> = ArrayList()
    private val visibleItems: MutableList<LevelState> = ArrayList()
    // ids of gifts the user has hidden from the list
    private val guestName: ArrayList<Long?> = AppConfig.getCurrentProfile().timestamps

    // a stacked gift is split into copies with an amount of one each
    private fun splitDonation(donation: RewardConfig?, target: Vector<RewardConfig>) {
        if (donation == null) return
        val amt = donation.amount
        // A stack is expanded into one entry per unit. An amount of 3 yields three copies with the
        // same id, type, level and point, each with amount 1. An amount of 1 or less adds the
        // original object unchanged, and a null donation adds nothing.
        if (amt > 1) {
            for (i in 0 until amt) {
                val d = RewardConfig()
                d.setId(donation.getId())
                d.type = donation.type
                d.level = donation.level
                d.parseFrom(donation)
                d.amount = 1
                d.point = donation.point
                target.add(d)
            }
        } else target.add(donation)
    }




    /**
     * Clears the profile's hidden-id list, the same list guestName was taken from at construction,
     * and then shows every item again. The show-all row disappears too, because it is only ever
     * appended to visibleItems and never to allItems.
     */
    private fun resetItems() {
        AppConfig.getCurrentProfile().timestamps.clear()
        visibleItems.clear()
        visibleItems.addAll(allItems)
        notifyDataSetChanged()
    }

    /**
     * Records the gift's id as hidden so later setItems calls keep filtering it out, then removes
     * the row with an item-removed notification so the list animates.
     */
    private fun dismissItem(position: Int) {
        guestName.add(visibleItems[position].gift.getId())
        visibleItems.removeAt(position)
        notifyItemRemoved(position)
        // Appends a single show-all row, level 5, at the end unless the last row is already one,
        // so repeated dismissals never stack several of them.
        if (visibleItems[visibleItems.size - 1].getLevel() != 5 && guestName.size > 0) {
            val showAllItem = LevelState(5)
            visibleItems.add(showAllItem)
            notifyItemInserted(visibleItems.size - 1)
        }
    }

    override fun getItemCount(): Int {
        return visibleItems.size
    }

    /**
     * The row's level doubles as its view type, so the level values must match the TYPE_ constants
     * in the companion object.
     */
    override fun getItemViewType(position: Int): Int {
        return visibleItems[position].getLevel()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // TYPE_EFFECT_HEADER has no case here because its holder needs no data or listeners.
        when (holder.getItemViewType()) {


            // The header opens gift history with activityType 0. The listener is set again on
            // every bind, which replaces the earlier one.
            TYPE_GIFT_HEADER -> holder.itemView.findViewById<View>(R.id.rl_gift_history_navigator)
                .setOnClickListener({ v: View? ->
                    val intent: Intent = Intent(
                        holder.itemView.getContext(),
                        GiftHistoryActivity::class.java
                    )
                    intent.putExtra(
                        "activityType",
                        0
                    )
                    holder.itemView.getContext().startActivity(intent)
                })

            // Listeners are reassigned on each bind so a recycled holder never fires for its
            // previous item. The use button passes the row's own effect together with the position
            // the row was bound at.
            TYPE_EFFECT -> if (holder is EffectViewHolder) {
                val comp: LevelState = visibleItems[position]
                holder.bind(comp)
                holder.getUseButton().setOnClickListener({ v: View? ->
                    val effect: Effect = comp.reward.effect
                    if (listener != null) {
                        listener.onEffectChosen(effect, position)
                    }
                })
                holder.getCancelButton().setOnClickListener({ v: View? ->
                    val effect: Effect? = comp.reward.effect
                    // Cancelling a type 0 effect picks the effect that the profile's client
                    // returns for the user's experience level. Any other type sends a fresh type 6
                    // effect from Effect.create. Either way the choice is reported through
                    // onEffectChosen, just as a use click is.
                    if (effect != null && effect.type == 0) {
                        val profile: UserProfile = AppConfig.getCurrentProfile().user
                        val selectedEffect: Effect? = AppConfig.getCurrentProfile()
                            .client.findEffect(profile.getExpLevel())
                        if (listener != null) {
                            listener.onEffectChosen(selectedEffect!!, position)
                        }
                    } else {
                        val dummyEffect: Effect? =
                            Effect.create(holder.itemView.context, 6)
                        if (listener != null) {
                            listener.onEffectChosen(dummyEffect!!, position)
                        }
                    }
                })
            }

            // Tapping the show-all row restores every hidden gift through resetItems.
            TYPE_SHOW_ALL -> holder.itemView.setOnClickListener({ v: View? -> resetItems() })
            REWARD_TYPE_ASSET -> if (holder is GiftAssetViewHolder) {
                val comp: LevelState = visibleItems[position]
                holder.bind(comp)

                // Checks run in order and the first match wins. A non-empty openLink takes
                // priority over every type, then types 10, 7 or 9, 8, 4, 3 and 2 are tried, and
                // only after those types 1 and 0.
                holder.itemView.findViewById<View>(R.id.tv_exchange)
                    .setOnClickListener({ v: View? ->

                        val gift: RewardConfig = comp.gift
                        if (!AppHelper.isEmptyOrNull(gift.openLink))
                        {

                            if (listener != null) {
                                    listener.onShareGift(gift)
                                }

                        }

                        else if (gift.type == 10) {
                            if (listener != null) {
                                listener.onGiftClaim(gift)
                            }

                        } else if(gift.type == 7 || gift.type == 9){
                            listener.onUseGift(gift)
                        }    else if (gift.type == 8){
                            listener.onUserBuy(gift)

                        } else if (gift.type == 4) {
                            listener.onDorvoTor(gift)
                        }
                          else if (gift.type == 3) {
                            // Type 3 gifts are expanded into single-unit copies first, so the
                            // listener receives one entry per unit rather than one stacked entry.
                            val vector: Vector<RewardConfig> = Vector<RewardConfig>()
                            splitDonation(comp.gift, vector)
                            listener.onBulkPurchase(vector)
                        }
                        else if (gift.type == 2 ||
                            !TextUtils.isEmpty(gift.openLink)){

                            if (listener != null) {
                                listener.onExchange(comp.gift)
                            }


                        }
                        else {
                                // Type 0 is further split by its fields. A positive exDiamonds
                                // gives an exchange, a positive exBeans gives no action, and a
                                // negative point hides the row.
                                if (gift.type == 1) {
                                if (listener != null) {
                                    listener.onRemoveGift(gift)
                                }
                            } else if (gift.type == 0) {
                                if (gift.exDiamonds > 0.0) {
                                    if (listener != null) {
                                        listener.onExchange(gift)
                                    }
                                } else if (gift.exBeans > 0.0) {
                                } else if (gift.point < 0) {
                                    // Reads the holder's current position at click time instead of
                                    // the bind-time position, so earlier removals that shifted
                                    // rows don't dismiss the wrong item. NO_POSITION skips a
                                    // holder that is no longer attached to an item.
                                    val currentPosition = holder.adapterPosition
                                    if (currentPosition != RecyclerView.NO_POSITION) {
                                        dismissItem(currentPosition)
                                    }
                                }
                            }
                        }
                    })


            }
        }





    }

    /**
     * The else branch builds an EffectViewHolder for TYPE_EFFECT and for any level not listed
     * here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view: View? = null
        when (viewType) {
            TYPE_GIFT_HEADER -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_asset_gift_header, parent, false)
                return EmptyViewHolder(view)
            }

            TYPE_EFFECT_HEADER -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_effect_header, parent, false)
                return EmptyViewHolder(view)
            }

            REWARD_TYPE_ASSET -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_asset_gift, parent, false)
                return GiftAssetViewHolder(view)
            }

            TYPE_SHOW_ALL -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.show_all_gift, parent, false)
                return EmptyViewHolder(view)
            }

            else -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_user_effect, parent, false)
                return EffectViewHolder(view)
            }
        }
    }

    /**
     * Replaces both lists with the new items and reapplies the hidden-id filter. Each step's
     * exceptions are swallowed, and notifyDataSetChanged runs afterwards in every case.
     */
    fun setItems(items: List<LevelState>) {
        try {
            allItems.clear()
            visibleItems.clear()
        } catch (ignored: Throwable) {
        }
        try {
            allItems.addAll(items)
            visibleItems.addAll(items)
        } catch (ignored: Throwable) {
        }
        try {  if (guestName.size > 0) {
                var changed = false
                // For each hidden id, only the first visible gift with that id is removed. A
                // duplicate id in the items stays visible unless the hidden list holds that id
                // twice.
                for (accountId in guestName) {
                    for (i in 0 until visibleItems.size) {
                        val comp = visibleItems[i]
                        val reward: RewardConfig? = comp.gift
                        if (reward != null) {
                            val asset_ID = reward.getId()
                            if (accountId != null && accountId == asset_ID) {
                                visibleItems.removeAt(i)
                                changed = true
                                break
                            }
                        }
                    }
                }

                // The show-all row is added only when something was actually filtered out and the
                // list is not empty. As in dismissItem, it is never added twice at the end.
                if (changed && visibleItems.size > 0 &&
                    visibleItems[visibleItems.size - 1].getLevel() != 5 && guestName.size > 0
                ) {
                    val showAllItem = LevelState(5)
                    visibleItems.add(showAllItem)
                }
            }

        }
        catch (ignored: Throwable) {
        }
        notifyDataSetChanged()
    }


    /**
     * Callbacks that carry out the row actions chosen by onBindViewHolder; the adapter itself only
     * hides gifts and restores them.
     */
    interface AssetActionListener {
        fun onEffectChosen(effect: Effect, position: Int)
        fun onGiftClaim(item: RewardConfig)
        fun onShareGift(item: ShopItem2)
        fun onExchange(item: RewardConfig)
        fun onUserBuy(item: RewardConfig)
        fun onBulkPurchase(items: Vector<RewardConfig>)
        fun onDorvoTor(item: RewardConfig)
        fun onUseGift(item: RewardConfig)
        fun onRemoveGift(item: ShopItem2)

    }

    /**
     * These are the LevelState levels used as view types; TYPE_SHOW_ALL equals the level 5 given
     * to the appended show-all rows.
     */
    companion object {
        private val TYPE_GIFT_HEADER: Int = 1
        private val REWARD_TYPE_ASSET: Int = 2
        private val TYPE_EFFECT_HEADER: Int = 3
        private val TYPE_EFFECT: Int = 4
        private val TYPE_SHOW_ALL: Int = 5
    }
}
