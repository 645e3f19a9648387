/*
 * Caches ranked user lists and multiplier factors as one process-wide instance, loaded from
 * userranks.dat on first use. saveToFile writes JSON to that file but leaves the loaded instance
 * unchanged. parseFrom fills an expiry, a language, three rank factors with their end time,
 * per-rank backgrounds, rank lists and top records, all keyed by string. getRank places a user in
 * lists 1, 2 and 3, and getRankBackground, getFactor and getBonusTime build on that rank. The rank
 * is 0 whenever the data is expired or is for another language.
 */
package app.model2;

import com.tortefen.mykara.R;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util2.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UserRanks extends BaseModel {
    public String languageCode;
    public long expired = 0;
    public HashMap<String, ArrayList<UserProfile>> ranks;
    /**
     * volatile, so a thread that sees it non-null also sees the fully loaded object.
     */
    private static volatile UserRanks instance = null;

    public double factor1;
    public double factor2;
    public double factor3;

    public HashMap<String, ArrayList<Record>> topRecords;

    private long factorEnd = 0;
    public String backgroundSv;
    public String[] backgroundArray;

    public static void saveToFile(SafeJsonObject json) {
        if(json!=null) {
            json.writeFile(AppConfig.dataDir, "userranks.dat");
        }
    }

    /**
     * Double-checked locking: the instance is assigned only after loadFromFile finishes, so
     * concurrent callers share one loaded instance.
     */
    public static UserRanks getInstance(){
        if (instance == null) {
            synchronized (UserRanks.class) {
                if (instance == null) {
                    UserRanks created = new UserRanks();
                    created.loadFromFile();
                    instance = created;
                }
            }
        }
        return instance;
    }

    /**
     * An expired value of 0, as when no Expired date was parsed, counts as expired, so such data
     * never yields a rank.
     */
    private boolean isExpired(){
        if(expired==0) return true;
        long now = System.currentTimeMillis()/1000;
        return expired<=now;
    }

    public UserRanks(){
        ranks = new HashMap<>();
    }

    /**
     * expired and factorEnd change only when their keys are present, and backgroundArray changes
     * only when Background_SV is non-empty. ranks is cleared and topRecords replaced on every
     * call, so lists from earlier data never mix in.
     */
    @Override
    public void parseFrom(SafeJsonObject json) {
        super.parseFrom(json);
        String raw = json.readString("Expired");
        if(raw!=null) this.expired = AppHelper.parseGmtDateToSeconds(raw);
        this.languageCode = json.readString("Language_Code");

        factor1 = json.readDouble(String.format("Factor_%s", "1"));
        factor2 = json.readDouble(String.format("Factor_%s", "2"));
        factor3 = json.readDouble(String.format("Factor_%s", "3"));

        raw = json.readString("Factor_End");
        if(raw!=null) this.factorEnd = AppHelper.parseGmtDateToSeconds(raw);

        backgroundSv = json.readString("Background_SV");
        if(!AppHelper.isEmptyOrNull(backgroundSv)){
            backgroundArray = backgroundSv.split("[,]");
        }

        SafeJsonObject tmpRanks = json.readObject("Ranks");
        this.ranks.clear();
        if(tmpRanks!=null){
            Iterator it = tmpRanks.keys();
            while(it.hasNext()){
                String key = (String) it.next();
                ArrayList<SafeJsonObject> tmpArray = tmpRanks.readObjectArray(key);
                ArrayList<UserProfile> profiles = new ArrayList<>();
                for(SafeJsonObject item:tmpArray){
                    UserProfile p = new UserProfile();
                    p.parseFrom(item);
                    profiles.add(p);
                }
                ranks.put(key, profiles);
            }
        }

        SafeJsonObject tmpTop = json.readObject("Top_Records");
        topRecords = new HashMap<>();
        if(tmpTop!=null){
            Iterator it = tmpTop.keys();
            while(it.hasNext()){
                String key = (String) it.next();
                ArrayList<SafeJsonObject> tmpList = tmpTop.readObjectArray(key);
                ArrayList<Record> records = new ArrayList<>();
                for(SafeJsonObject item:tmpList){
                    Record p = new Record();
                    p.parseFrom(item);
                    records.add(p);
                }
                topRecords.put(key, records);
            }
        }
    }

    /**
     * Rank 1 maps to index 0. With three backgrounds, rank 2 gives the second one, while rank 3
     * with only two backgrounds gives null.
     */
    public String getRankBackground(UserProfile user){
        int rank = getRank(user);
        if(rank>0 && backgroundArray!=null && rank<=backgroundArray.length) {
            return backgroundArray[rank-1];
        }
        return null;
    }

    /**
     * Once factorEnd is 0 or past, only the user's multiplier counts. Otherwise ranks 1 to 3 pick
     * their factor, any other rank starts at 1, and the result is never below the multiplier:
     * factor1 1.5 with a multiplier of 2 returns 2. Because the test is negated, a NaN factor also
     * falls back to the multiplier.
     */
    public double getFactor(UserProfile user){
        if(factorEnd==0 || factorEnd<System.currentTimeMillis()/1000) return user.getMultiplier();

        int rank = getRank(user);
        double factor = 1;
        switch (rank){
            case 1:
                factor = factor1;
                break;
            case 2:
                factor = factor2;
                break;
            case 3:
                factor = factor3;
                break;
        }
        if(!(factor>user.getMultiplier())){
            factor = user.getMultiplier();
        }
        AppHelper.logError("factorActionOfUser: new factor: " + factor);
        return factor;
    }

    /**
     * Compares the current user's factor from getFactor with their own multiplier. When both
     * exceed 1, a higher factor returns factorEnd, an equal one returns the later of factorEnd and
     * the user's effective expiry, and a lower one returns that expiry. If only the multiplier
     * exceeds 1, the expiry is returned; otherwise factorEnd is returned.
     */
    public long getBonusTime(){
        SessionManager session = AppConfig.getCurrentProfile();
        double newFactor = getFactor(session.user);
        double oldFactor = session.user.getMultiplier();
        long bonusTime = factorEnd;
        if(newFactor>1 && oldFactor>1){
            if(newFactor>oldFactor){
                return bonusTime;
            }
            else if(newFactor==oldFactor){
                if(bonusTime==0) return session.user.getEffectiveExpire();
                return bonusTime > session.user.getEffectiveExpire() ? bonusTime: session.user.getEffectiveExpire();
            }
            else {
                return session.user.getEffectiveExpire();
            }
        }else if(oldFactor>1){
            return session.user.getEffectiveExpire();
        }
        return bonusTime;
    }

    /**
     * When loadFromStore returns null, the defaults stay: empty ranks, null topRecords and expired
     * 0.
     */
    void loadFromFile() {
        SafeJsonObject tmpJson = SafeJsonObject.loadFromStore(AppConfig.dataDir, "userranks.dat");
        if(tmpJson!=null) {
            parseFrom(tmpJson);
        }
    }

    /**
     * Returns 0 when the language differs from the current profile's or the data is expired. Lists
     * are checked in the order 1, 2, 3 by id, so a user in several lists gets the lowest number.
     */
    public int getRank(UserProfile user){
        if(languageCode==null || !languageCode.equals(AppConfig.getCurrentProfile().getLanguage())
                || isExpired()) return 0;
        ArrayList<UserProfile> top1 = ranks.get("1");
        if(top1!=null){
            for(UserProfile u:top1){
                if(user.getId()==u.getId()){
                    return 1;
                }
            }
        }
        ArrayList<UserProfile> top2 = ranks.get("2");
        if(top2!=null){
            for(UserProfile u:top2){
                if(user.getId()==u.getId()){
                    return 2;
                }
            }
        }
        ArrayList<UserProfile> top3 = ranks.get("3");
        if(top3!=null){
            for(UserProfile u:top3){
                if(user.getId()==u.getId()){
                    return 3;
                }
            }
        }
        return 0;
    }

    /**
     * Ranks other than 1 to 3, including 0, get the white border.
     */
    public int getRankBadgeRes(int rank){
        switch (rank){
            case 1: return R.drawable.bg_border_1_rounded_18_gold;
            case 2: return R.drawable.bg_border_1_rounded_18_silver;
            case 3: return R.drawable.bg_border_1_rounded_18_bronze;
            default: return R.drawable.bg_border_1_rounded_18_white;
        }
    }

}
