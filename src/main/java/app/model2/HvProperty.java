/*
 * Describes one property of the kind VipLevel lists: title, value, flags, images, help link and
 * property type, all read by key from the base model's data. For property type 8, the value is a
 * comma-separated list of effect ids. These are resolved to Effect objects through EffectManager
 * and kept in items.
 */
package app.model2;

import java.util.ArrayList;

import app.json.SafeJsonObject;
import app.util2.AppHelper;

public class HvProperty extends BaseModel
{

    public ArrayList<Effect> items = new ArrayList<>();

    public String getTitle()
    {
        return readString("Title");
    }

    public String getValue()
    {
        return readString("Value");
    }

    public boolean isEnabled()
    {
        return readFlag("Enable");
    }



    public int getHvType()
    {
        return readInt("HV_Type");
    }

    public String getHelpUrl()
    {
        return readString("Help_Url");
    }

    public String getImageOff()
    {
        return readString("Image_Off");
    }

    public String getImageOn()
    {
        return readString("Image_On");
    }

    public boolean isHighlight()
    {
        return readFlag("Is_Highlight");
    }

    public int getPropertyType()
    {
        return readInt("Property_Type");
    }

    @Override
    public void parseFrom(SafeJsonObject jsonObject)
    {
        super.parseFrom(jsonObject);
        // property type 8 holds a comma-separated list of effect ids
        if (getPropertyType() == 8 && !AppHelper.isEmptyOrNull(getValue()))
        {
            items = new ArrayList<>();
            // The value is split on each comma. An id with no known effect is skipped, so "4,99"
            // with no effect 99 gives one item.
            String[] vals = getValue().split("[,]");
            for (String id : vals)
            {
                long eid = AppHelper.parseLongSafe(id);
                Effect effect = EffectManager.getInstance().findEffectById(eid);
                if (effect != null)
                {
                    items.add(effect);

                }
            }
        }
    }

    /**
     * Resolves the ids on demand when the list is empty, so effects that EffectManager learns
     * after parseFrom are still found. With type 8 and no matches, it resolves again on every
     * call.
     */
    public ArrayList<Effect> getItems()
    {
        if(getPropertyType()==8 && items.size()==0)
        {
            items = new ArrayList<>();
            String[] vals = getValue().split("[,]");
            for (String id : vals)
            {
                long eid = AppHelper.parseLongSafe(id);
                Effect effect = EffectManager.getInstance().findEffectById(eid);
                if (effect != null)
                {
                    items.add(effect);

                }
            }
        }
        return items;
    }
}
