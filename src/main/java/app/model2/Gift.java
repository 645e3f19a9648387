/*
 * Holds a gift's name, read from JSON after the base fields, with the id set from "ID".
 */
package app.model2;

import app.json.SafeJsonObject;

public class Gift extends BaseModel
{

    public String name;

    @Override
    public void parseFrom(SafeJsonObject jsonObject)
    {
        super.parseFrom(jsonObject);
        setId(jsonObject.readLong("ID"));
        name = jsonObject.readString("Name");
    }
}
