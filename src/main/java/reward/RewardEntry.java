package reward;

import com.tortefen.mykara.assets.model.object.RewardItem;

//------------------------------------------------------------------------------------------------
public class RewardEntry {
    public RewardItem item;
    public String     label;

    public RewardEntry(RewardItem i, String l) {
        item = i;
        label = l;
    }
}
