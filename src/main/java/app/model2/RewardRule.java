/*
 * Describes the reward for one activity type: running, per-occurrence and maximum amounts of
 * experience, beans and diamonds, plus the time in seconds of the last grant. It is saved as a
 * nested block by writeTo and readFrom and filled from JSON by parseFrom. isExhausted reports that
 * no further reward is due, either because one was granted today or because experience reached its
 * maximum. resetIfExpired zeroes running totals once the last grant falls before the start of
 * today, except for a few excluded types.
 */
package app.model2;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;
import java.util.Date;

public class RewardRule extends BaseModel {
    public int actType;
    public int exps;
    public int expsPerOnce;
    public int expsMax;
    public int beans;
    public int beansPerOnce;
    public int beansMax;
    public int diamonds;
    public int diamondsPerOnce;
    public int diamondsMax;
    public long rewardedTime;

    @Override
    public boolean readFrom(DataReader r) {
        DataReader block = r.readBlock();

        if (block == null) return false;

        super.readFrom(block);
        actType = block.readInt();
        exps = block.readInt();
        expsPerOnce = block.readInt();
        expsMax = block.readInt();
        beans = block.readInt();
        beansPerOnce = block.readInt();
        beansMax = block.readInt();
        diamonds = block.readInt();
        diamondsPerOnce = block.readInt();
        diamondsMax = block.readInt();
        rewardedTime = block.readLong();

        return true;
    }

    @Override
    public void writeTo(HttpResponse w) {
        HttpResponse block = new HttpResponse(10000);
        super.writeTo(block);

        //写入行为类型
        block.writeInt(actType);

        //写入经验数据
        block.writeInt(exps);
        block.writeInt(expsPerOnce);
        block.writeInt(expsMax);

        //写入魔豆数据
        block.writeInt(beans);
        block.writeInt(beansPerOnce);
        block.writeInt(beansMax);

        //写入钻石数据
        block.writeInt(diamonds);
        block.writeInt(diamondsPerOnce);
        block.writeInt(diamondsMax);

        //写入奖励时间
        block.writeLong(rewardedTime);

        //写入数据块
        w.writeBlock(block);
    }

    @Override
    public void parseFrom(SafeJsonObject s) {
        super.parseFrom(s);
        actType = s.readInt("Act_Type");
        exps = s.readInt("Exps");
        expsPerOnce = s.readInt("Exps_Per_Once");
        expsMax = s.readInt("Exps_Max");
        beans = s.readInt("Beans");
        beansPerOnce = s.readInt("Beans_Per_Once");
        beansMax = s.readInt("Beans_Max");
        diamonds = s.readInt("Diamonds");
        diamondsPerOnce = s.readInt("Diamonds_Per_Once");
        diamondsMax = s.readInt("Diamonds_Max");
        String timestamp = s.readText("Rewarded_Time");
        // A missing Rewarded_Time leaves rewardedTime as it was, which is 0 on a new rule.
        if (timestamp != null) {
            rewardedTime = AppHelper.parseGmtDateToSeconds(timestamp);
        }
    }

    /**
     * rewardedTime and base-class fields are not copied, so the copy starts with rewardedTime 0
     * and counts as never rewarded.
     */
    public RewardRule copy() {
        RewardRule result = new RewardRule();

        result.actType = actType;
        result.exps = exps;
        result.expsPerOnce = expsPerOnce;
        result.expsMax = expsMax;
        result.beans = beans;
        result.beansPerOnce = beansPerOnce;
        result.beansMax = beansMax;
        result.diamonds = diamonds;
        result.diamondsPerOnce = diamondsPerOnce;
        result.diamondsMax = diamondsMax;

        return result;
    }

    public boolean isExhausted() {
        if (rewardedTime > 0 &&
                rewardedTime > AppConfig.getStartOfDaySeconds()) {
            //当天已经发放过奖励
            return true;
        }

        // Only experience is checked against its maximum, and a maximum of 0 or less never
        // exhausts the rule; for example, expsMax 10 with exps 10 gives true.
        if (expsMax > 0 && exps >= expsMax) {
            return true;
        }

        return false;
    }

    //按行为类型重置可能已经过期的每日统计结果
    public void resetIfExpired() {
        long todayTimestamp;

        //以下行为类型不重置
        if (actType == 2000 || actType == 1207 || actType == 1208 ||
                actType == 1209) return;

        todayTimestamp = AppConfig.getStartOfDaySeconds();

        // A grant at or after the start of today means today's totals are current and nothing is
        // reset.
        if (rewardedTime != 0 && rewardedTime >= todayTimestamp) return;

        //奖励时间为空或早于今天, 执行清除
        if (actType == 1000) {
            // For type 1000, a full experience total resets exps and beans. Otherwise they reset
            // only when the last grant plus one day is still before today's start T. A grant at
            // T-3600 gives T+82800, so nothing resets, while a grant at T-90000 gives T-3600 and
            // both reset. Diamonds are never reset for this type.
            if (exps >= expsMax) {
                //当天已经过满
                exps = beans = 0;
            } else {
                //跨天判定
                Date date = new Date(rewardedTime * 1000 + 86400000);

                if (date.getTime() / 1000 < todayTimestamp) {
                    exps = beans = 0;
                }
            }
        } else {
            //执行常规的累计指标数值清零
            if (expsMax > 0) {
                exps = 0;
            }

            if (beansMax > 0) {
                beans = 0;
            }

            if (diamondsMax > 0) {
                diamonds = 0;
            }
        }
    }
}
