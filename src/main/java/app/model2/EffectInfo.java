/*
 * Parses one effect's id from the "ID" key and its name from the "Name" key, after the base model
 * has parsed its own fields.
 */
package app.model2;

import app.json.SafeJsonObject;

public class EffectInfo extends BaseModel {

    public String name;

    @Override
    public void parseFrom(SafeJsonObject data) {
        super.parseFrom(data);

        setId(data.readLong("ID"));
        name = data.readString("Name");
    }
}
