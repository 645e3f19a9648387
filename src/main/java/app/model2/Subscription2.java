/*
 * Holds a subscription read from JSON, with an optional effect, type, price in diamonds, renewal
 * flag, state and an expiry in seconds. The helpers compare that expiry with the current clock.
 */
package app.model2;

import app.json.SafeJsonObject;

public class Subscription2 extends BaseModel {
    public Effect effect;
    public int subscriptedType;
    public int subscriptedDiamonds;
    public boolean isAutoRenewal;
    public int state;
    public long expiredTime;
    public boolean isDefault;

    public String effectKey = "Effect";
    public String subscriptedTypeKey = "Subscripted_Type";
    public String subscriptedDiamondsKey = "Subscripted_Diamonds";
    public String isAutoRenewalKey = "Is_Auto_Renewal";
    public String stateKey = "State";
    public String expiredTimeKey = "Expired_Time";
    public String isDefaultKey = "Is_Default";

    @Override
    public void parseFrom(SafeJsonObject jObj) {
        super.parseFrom(jObj);
        // The effect is built only when its key is present; otherwise any earlier effect stays.
        if (jObj.hasValue(effectKey)) {
            Effect e = new Effect();
            e.parseFrom(jObj.readObject(effectKey));
            effect = e;
        }
        subscriptedType = jObj.readInt(subscriptedTypeKey);
        subscriptedDiamonds = jObj.readInt(subscriptedDiamondsKey);
        isAutoRenewal = jObj.readFlag(isAutoRenewalKey);
        state = jObj.readInt(stateKey);
        expiredTime = jObj.readLongValue(expiredTimeKey);
        isDefault = jObj.readFlag(isDefaultKey);
    }

    /**
     * An expiry of 0 returns -1. Otherwise the result counts down and turns negative once expired;
     * an expiry 100 seconds ahead gives 100.
     */
    public long getRemainingSeconds() {
        if (expiredTime == 0)
            return -1;

        long nowSeconds = System.currentTimeMillis() / 1000;
        return expiredTime - nowSeconds;
    }

    public boolean isExpired() {

        long nowSeconds = System.currentTimeMillis() / 1000;
        // State 2 is expired whatever the time. A zero expiry also counts as expired here, unlike
        // in getRemainingSeconds.
        return (state == 2) || (expiredTime < nowSeconds);
    }

    public boolean isSpecialType() {
        return subscriptedType == 10;
    }
}
