/*
 * Holds a category parsed from ID, Name and Thumbnail; index and the SongStats items list are not
 * touched by parseFrom and start at 0 and empty.
 */
package app.model2;

import java.util.Vector;

import app.json.SafeJsonObject;

public class Category extends BaseModel {

    public String name;
    public String thumbnail;
    public int index = 0;
    public Vector<SongStats> items = new Vector<>();

    @Override
    public void parseFrom(SafeJsonObject protocol) {
        super.parseFrom(protocol);
        setId(protocol.readLong("ID"));
        name = protocol.readString("Name");
        thumbnail = protocol.readString("Thumbnail");
    }

}
