/*
 * A shop item with an amount and a creation time. When type5 is 3, it also carries a
 * level-specific base value and two parallel eight-entry arrays, thresholds and steps. parseFrom
 * fills the item and calls setLevel with subType in that case. readFrom and writeTo add only
 * amount and createdTime to the base item's data and do not call setLevel.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class RewardConfig extends ShopItem2 {
    public boolean ready = false;
    public int level;
    public int amount;
    public int baseValue;
    public int[] thresholds;
    public int[] steps;
    public long createdTime;

    /**
     * Copies the product's data through parseFrom, which may set the level, then stamps
     * createdTime with the current Unix seconds.
     */
    public void init(ShopItem2 product, int amount){
        this.parseFrom(product);
        this.amount = amount;
        this.createdTime = System.currentTimeMillis()/1000;

    }

    /**
     * Any level outside 0 to 7 gets the same tables as level 0. Each call builds new arrays, so
     * the swap below acts on fresh arrays every time.
     */
    public void setLevel(int level){
        this.level = level;

        switch (this.level){
            case 0:
                baseValue = 10;
                thresholds = new int[]{200,1000,2000,5000,5,10,20,50};
                steps = new int[]{2,2,2,2,1,1,1,1};
                break;
            case 1:
                baseValue = 100;
                thresholds = new int[]{2000,10000,20000,50000,50,100,200,500};
                steps = new int[]{2,2,2,2,1,1,1,1};
                break;
            case 2:
                baseValue = 1000;
                thresholds = new int[]{20000,100000,200000,500000,500,1000,2000,5000};
                steps = new int[]{2,2,2,2,1,1,1,1};
                break;
            case 3:
                baseValue = 0;
                thresholds = new int[]{100,200,1000,5000,100,200,1000,5000};
                steps = new int[]{2,2,2,2,3,3,3,3};
                break;
            case 4:
                baseValue = 0;
                thresholds = new int[]{200,500,2000,10000, 5,10,15,20};
                steps = new int[]{2,2,2,2,1,1,1,1};
                break;
            case 5:
                baseValue = 0;
                thresholds = new int[]{500,1000,5000,20000,10,20,50,100};
                steps = new int[]{2,2,2,2,1,1,1,1};
                break;
            case 6:
                baseValue = 0;
                thresholds = new int[]{1000,2000,10000,50000,50,100,200,500};
                steps = new int[]{2,2,2,2,1,1,1,1};
                break;
            case 7:
                baseValue = 0;
                thresholds = new int[]{2000,5000,20000,100000,100,200,500,1000};
                steps = new int[]{2,2,2,2,1,1,1,1};
                break;
            default:
                baseValue = 10;
                thresholds = new int[]{200,1000,2000,5000,5,10,20,50};
                steps = new int[]{2,2,2,2,1,1,1,1};
                break;
        }
        if(thresholds == null) return;

        // swap index pairs (1,6) and (3,4) in both arrays
        int[] changes = new int[]{1,6,3,4};

        // For level 0, thresholds 200,1000,2000,5000,5,10,20,50 become
        // 200,20,2000,5,5000,10,1000,50, and steps 2,2,2,2,1,1,1,1 become 2,1,2,1,2,1,2,1. Level 3
        // steps become 2,3,2,3,2,3,2,3.
        for(int i=0; i<2; i++){
            int fromIndex = changes[i*2];
            int toIndex = changes[i*2+1];
            int tmp = thresholds[fromIndex];
            thresholds[fromIndex] = thresholds[toIndex];
            thresholds[toIndex] = tmp;
            tmp = steps[fromIndex];
            steps[fromIndex] = steps[toIndex];
            steps[toIndex] = tmp;
        }
    }

    @Override
    public boolean readFrom(DataReader reader) {
        DataReader parser = reader.readChild();
        if (parser == null)
            return false;
        super.readFrom(parser);
        this.amount = parser.readInt();
        this.createdTime = parser.readLong();
        return true;

    }

    @Override
    public void writeTo(HttpResponse writer) {
        HttpResponse builder = new HttpResponse(10000);
        super.writeTo(builder);
        builder.writeInt(this.amount);
        builder.writeLong(this.createdTime);
        writer.writeChild(builder);
    }

    /**
     * Created_Time is applied only when present; otherwise the previous createdTime stays. The
     * level tables are built only when type5 is 3, with subType as the level.
     */
    @Override
    public void parseFrom(SafeJsonObject json) {
        super.parseFrom(json);
        this.amount=json.readInt("Amount");
        String time = json.readText("Created_Time");
        if(time!=null) {
            this.createdTime = AppHelper.parseGmtDateToSeconds(time);
        }
        if(type5==3){
            setLevel(subType);
        }
    }
}
