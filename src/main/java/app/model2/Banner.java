/*
 * Exposes a banner's fields as typed accessors over the key-value data held by BaseModel. Each
 * getter and setter reads or writes one named key, such as "Name" or "Open_Type", rather than a
 * field of its own.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.AppHelper;

public class Banner extends BaseModel
{
    public String getImageUrl()
    {
        return readString("Image_Banner");
    }

    public void setHeightType(int heightType)
    {
        putInt(heightType,"Height_Type");
    }

    public void setOpenType(int openType)
    {
        putInt(openType,"Open_Type");
    }


    public String getName()
    {
        return readString("Name");
    }

    public String getOpenObject()
    {
        return readString("Open_Object");
    }

    /**
     * Derives a number from the same "Open_Object" string that getOpenObject returns, parsed with
     * AppHelper.parseLongSafe.
     */
    public long getOpenObjectId()
    {
        return AppHelper.parseLongSafe(getOpenObject());
    }

    public int getOpenType()
    {
        return readInt("Open_Type");
    }


    public void setName(String name)
    {
        putStringOrRemove(name,"Name");
    }

    public void setOpenObject(String value)
    {
        putStringOrRemove(value,"Open_Object");
    }


    @Override
    public void parseFrom(SafeJsonObject jsonObject)
    {
        super.parseFrom(jsonObject);
    }

}
