/*
 * Pairs an id with one Record. It is saved as a nested block holding the base fields, the id and
 * an optional Record, and filled from JSON, where the Record comes from the "Record" object.
 */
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
        // Validity depends only on the wrapped Record having a positive id; the wrapper's own id
        // is not checked.
        if (record == null || record.getId() <= 0) return false;

        return true;
    }

    @Override
    public boolean readFrom(DataReader r) {
        DataReader block = r.readBlock();

        if (block == null) return false;

        super.readFrom(block);

        setId(block.readLong());

        if (block.readBoolean()) {
            record = new Record();
            record.readFrom(block);
        }

        return true;
    }

    @Override
    public void writeTo(HttpResponse w) {
        HttpResponse block = new HttpResponse(5000);
        // No version number is written, unlike Activity2, so readFrom reads the base fields first
        // and any layout change breaks older saved data.
        super.writeTo(block);

        //写入标识
        block.writeLong(getId());

        //写入 Record 信息
        block.writeBoolean(record != null);

        if (record != null) {
            record.writeTo(block);
        }

        w.writeBlock(block);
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
