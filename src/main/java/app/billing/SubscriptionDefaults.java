/*
 * Builds the default pack lists once per process from the application's string resources: three
 * store packs, whose ids also go into productIds, and three diamond packs. The lists are public
 * and mutable, so a caller that fills in prices changes the shared instance that every later
 * getInstance call returns.
 */
package app.billing;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import java.util.ArrayList;
import java.util.List;

import app.model2.StorePackage;

/**
 * The VIP packs offered before the store answers: the three store packs (month, 3 months, year;
 * the subscription screen reads them in this order) and the packs paid with diamonds.
 */
public class SubscriptionDefaults {
    private static SubscriptionDefaults instance;

    public final List<CashPack> subscriptionDefault = new ArrayList<>();
    public final List<StorePackage> subsTypeDimondsDefault = new ArrayList<>();
    public final List<String> productIds = new ArrayList<>();

    /**
     * Synchronized so that two threads never build two instances.
     */
    public static synchronized SubscriptionDefaults getInstance() {
        if (instance == null) {
            instance = new SubscriptionDefaults();
        }
        return instance;
    }

    private SubscriptionDefaults() {
        BaseApplication app = BaseApplication.getInstance();
        subscriptionDefault.add(new CashPack("com.vnmobisofts.karaoke.viponemonth", app.getString(R.string.subs_period_month)));
        subscriptionDefault.add(new CashPack("com.vnmobisofts.karaoke.vip3months", app.getString(R.string.subs_period_3_months)));
        subscriptionDefault.add(new CashPack("com.vnmobisofts.karaoke.viponeyear", app.getString(R.string.subs_period_year)));
        // productIds follows subscriptionDefault in the same order: month, 3 months, year.
        for (CashPack pack : subscriptionDefault) {
            productIds.add(pack.id);
        }
        subsTypeDimondsDefault.add(new StorePackage(50, app.getString(R.string.subscript_week), 1, ""));
        subsTypeDimondsDefault.add(new StorePackage(150, app.getString(R.string.subscript_month), 2, ""));
        subsTypeDimondsDefault.add(new StorePackage(1500, app.getString(R.string.subscript_year), 3, ""));
    }
}
