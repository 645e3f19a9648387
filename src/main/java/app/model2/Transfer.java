/*
 * Pairs a destination number with a Record. parseFrom reads it from JSON, readFrom reads it from a
 * binary child block, and writeTo emits that block in the same order. isValid requires the record
 * to exist and have a positive id.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class Transfer extends BaseModel {
    public int destination;
    public Record record;

    @Override
    public boolean isValid() {
        return record != null && record.getId() > 0;
    }

    @Override
    public boolean readFrom(DataReader reader) {
        DataReader parser = reader.readChild();
        if (parser == null)
            return false;
        super.readFrom(parser);
        this.setId(parser.readLong());
        this.destination = parser.readInt();
        // A false flag leaves record as it was. This matches writeTo, which writes false when
        // record is null.
        boolean hasRecord = parser.readBoolean();
        if (hasRecord) {
            record = new Record();
            record.readFrom(parser);
        }
        return true;
    }

    @Override
    public void writeTo(HttpResponse writer) {
        HttpResponse builder = new HttpResponse(5000);
        super.writeTo(builder);
        builder.writeLong(getId());
        builder.writeInt(this.destination);
        builder.writeBoolean(this.record != null);
        if (record != null) {
            this.record.writeTo(builder);
        }
        writer.writeChild(builder);
    }

    /**
     * record is always replaced by a new Record, even when Record is absent, so isValid then
     * rests on that object's id.
     */
    @Override
    public void parseFrom(SafeJsonObject json) {
        super.parseFrom(json);
        setId(json.readLong("ID"));
        destination = json.readInt("Destination");
        SafeJsonObject tmpRec = json.readObject("Record");
        Record perf = new Record();
        perf.parseFrom(tmpRec);
        record = perf;
    }
}
