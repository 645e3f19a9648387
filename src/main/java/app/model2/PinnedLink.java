/*
 * Holds a named link with a pin length in days. writeTo and readFrom use a flat layout of id,
 * name, url and pinDays with no nested block and no base-class fields. Activity2.isPinned compares
 * pinDays with the whole days since the activity started.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class PinnedLink extends BaseModel {
    public String name;
    public String url;
    public int pinDays;

    //判定数据是否成功提取
    @Override
    public boolean isValid() {
        if (getId() <= 0 || name == null ||
                url == null || url.length() <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean readFrom(DataReader r) {
        setId(r.readLong());
        name = r.readString();
        url = r.readString();
        pinDays = r.readInt();
        // Success is reported whatever was read, so a short or mismatched stream is not detected
        // here.
        return true;
    }

    @Override
    public void writeTo(HttpResponse w) {
        w.writeLong(getId());
        w.writeString(name);
        w.writeString(url);
        w.writeInt(pinDays);
    }

    @Override
    public void parseFrom(SafeJsonObject s) {
        super.parseFrom(s);
        setId(s.readLong("ID"));
        name = s.readText("Name");
        url = s.readText("Url");
        pinDays = s.readInt("Pin_Days");
    }
}
