/*
 * A VIP level's number, name, bonus rate, diamond threshold, sort order and property list.
 */
package app.model2;

import android.content.Context;

import com.tortefen.mykara.R;

import java.util.ArrayList;

public class VipLevel
{
    public int level;
    public String levelName;
    public double bonusRate;

    public int minDiamonds;

    public int sortOrder;

    public ArrayList<HvProperty> properties;

    public String getLevelName(Context ctx)
    {
        // Levels 2000, 3000 and 4000 use localized resource names, and any other level falls back
        // to levelName.
        if(level==2000)
            return ctx.getString(R.string.hvGold);
        else
            if(level==3000)
                return ctx.getString(R.string.hvPlatinum);
            else
                if(level==4000)
                    return ctx.getString(R.string.hvDiamond);

        return levelName;
    }

    /**
     * Matches on property type rather than id, and returns the first match or null.
     */
    public HvProperty findProperty(int propertyId)
    {
        for(HvProperty item : properties)
        {
            if(item.getPropertyType()==propertyId)
                return item;
        }
        return null;
    }
}
