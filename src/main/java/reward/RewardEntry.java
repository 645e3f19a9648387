/*
 * Pairs a reward item with a label; RedeemFragment receives it over EventBus and uses only the
 * item.
 */
package reward;

import com.tortefen.mykara.assets.model.object.RewardItem;

//------------------------------------------------------------------------------------------------
public class RewardEntry {
    public RewardItem item;
    public String     label;

    public RewardEntry(RewardItem item, String label) {
        this.item = item;
        this.label = label;
    }
}
