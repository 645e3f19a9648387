package app.model2;

import app.json.SafeJsonObject;
import app.util2.DataReader;
import app.util2.HttpResponse;

/**
 * Wraps one Record record together with its own id.
 */
public class RecordEntry extends BaseModel {
    public Record record;

    @Override
    public boolean isValid() {
        // Needs a record whose id is positive. The wrapper's own id is not checked.
        if (record == null || record.getId() <= 0) return false;

        return true;
    }

    @Override
    public boolean readFrom(DataReader r) {
        DataReader r1 = r.readBlock();

        if (r1 == null) return false;

        super.readFrom(r1);

        setId(r1.readLong());

        if (r1.readBoolean()) {
            record = new Record();
            record.readFrom(r1);
        }

        return true;
    }

    @Override
    public void writeTo(HttpResponse w) {
        HttpResponse w1 = new HttpResponse(5000);
        super.writeTo(w1);

        //写入标识
        w1.writeLong(getId());

        //写入 Record 信息
        w1.writeBoolean(record != null);

        if (record != null) {
            record.writeTo(w1);
        }

        w.writeBlock(w1);
    }

    @Override
    public void parseFrom(SafeJsonObject s) {
        super.parseFrom(s);

        setId(s.readLong("ID"));

        SafeJsonObject s1 = s.readObject("Record");
        // A Record is created even when "Record" is absent.
        Record r = new Record();
        r.parseFrom(s1);
        record = r;
    }
}
