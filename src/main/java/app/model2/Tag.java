/*
 * A tag with an id and name from JSON. toString builds a small JSON object with "ID" as a plist
 * NSNumber and "Name", and returns its text.
 */
package app.model2;

import app.json.SafeJsonObject;
import com.dd.plist.NSNumber;

public class Tag extends BaseModel
{
    public String name;

    @Override
    public void parseFrom(SafeJsonObject jsonObject)
    {
        super.parseFrom(jsonObject);
        setId(jsonObject.readLong("ID"));
        name = jsonObject.readString("Name");
    }

    @Override
    public String toString()
    {
        SafeJsonObject out = new SafeJsonObject();

        NSNumber val = new NSNumber(getId());
        out.putSafe(val,"ID");
        out.putSafe(name,"Name");

       return out.toString();

    }
}
