package app.billing;

import app.model2.BaseModel;

/** A VIP subscription pack paid through the store. Prices are filled in from the store's details. */
public class CashPack extends BaseModel {
    public String id;
    /** Price in micros of the store currency. */
    public long price;
    public String priceStr;
    public String period;
    /** Saving against the monthly pack, in percent. */
    public int discount;

    public CashPack(String id, String period) {
        this.id = id;
        this.period = period;
    }

    public int getDiscountPercent() {
        return discount;
    }
}
