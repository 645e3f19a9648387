/*
 * Describes a present offer with percent, amount and present id read from JSON; getPresentItem
 * resolves that id to a shop item through FeedCache.
 */
package app.model2;

import app.json.SafeJsonObject;

public class Present extends BaseModel {

    public double percent;
    public double amount;
    public int presentId;

    @Override
    public void parseFrom(SafeJsonObject j) {
        super.parseFrom(j);
        percent = j.readDouble("Percent");
        amount = j.readDouble("Amount");
        presentId = j.readInt("Present_ID");
    }

    public ShopItem2 getPresentItem() {
       return FeedCache.getInstance().findItem(presentId);
    }
}
