/*
 * Records a diamond transaction read from JSON or from a nested binary block. The block holds the
 * base ID and type, then transId, type4, diamonds and value, in the same order on both sides.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class Transaction extends BaseModel {
    public String transId;
    public int type4;
    public int diamonds;
    public double value;

    @Override
    public boolean readFrom(DataReader reader) {
        // If the reader yields no block, false is returned before anything is read.
        DataReader dr2 = reader.readBlock();
        if (dr2 == null) return false;

        super.readFrom(dr2);

        transId = dr2.readString();
        type4 = dr2.readInt();
        diamonds = dr2.readInt();
        value = dr2.readDouble();

        return true;
    }

    @Override
    public void writeTo(HttpResponse writer) {
        // A separate writer collects the fields so they can be written as one block.
        HttpResponse dw2 = new HttpResponse(10000);
        super.writeTo(dw2);

        dw2.writeString(transId);
        dw2.writeInt(type4);
        dw2.writeInt(diamonds);
        dw2.writeDouble(value);

        writer.writeBlock(dw2);
    }


    @Override
    public void parseFrom(SafeJsonObject jObj) {
        super.parseFrom(jObj);
        transId = jObj.readString("Trans_ID");
        // JSON "Type" fills type4 here, and the base parse also stores it in type.
        type4 = jObj.readInt("Type");
        diamonds = jObj.readInt("Diamonds");
        value = jObj.readDouble("Value");
    }
}
