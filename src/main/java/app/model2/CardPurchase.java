/*
 * Holds a purchased card record on top of the shop item fields: amount, status, code, serial,
 * link, creation time and message. It can be filled from JSON, or written to and read back from a
 * nested binary block. readFrom and writeTo must keep the same field order.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class CardPurchase extends ShopItem {
    public int amount;
    public int status;
    public String code;
    public String serial;
    public String link;
    public long createdTime;
    public String message;

    @Override
    public boolean readFrom(DataReader reader) {
        // The fields sit in their own block; when the block is missing, false is returned and
        // nothing is changed.
        DataReader parentReader = reader.readBlock();
        if (parentReader == null)
            return false;

        // The read order must match writeTo field for field, starting with the parent's data.
        super.readFrom(parentReader);
        setId(parentReader.readLong());
        amount = parentReader.readInt();
        status = parentReader.readInt();
        code = parentReader.readString();
        serial = parentReader.readString();
        link = parentReader.readString();
        createdTime = parentReader.readLong();
        message = parentReader.readString();

        return true;
    }

    @Override
    public void writeTo(HttpResponse writer) {
        // Everything is staged in a separate buffer and then wrapped as one block, so readFrom can
        // take it back with readBlock.
        HttpResponse parentWriter = new HttpResponse(10000);
        super.writeTo(parentWriter);

        parentWriter.writeLong(getId());
        parentWriter.writeInt(amount);
        parentWriter.writeInt(status);
        parentWriter.writeString(code);
        parentWriter.writeString(serial);
        parentWriter.writeString(link);
        parentWriter.writeLong(createdTime);
        parentWriter.writeString(message);
        writer.writeBlock(parentWriter);
    }

    @Override
    public void parseFrom(SafeJsonObject object) {
        super.parseFrom(object);
        parseFields(object);
    }

    public void parseFields(SafeJsonObject object) {
        setId(object.readLong("ID"));
        amount = object.readInt("Amount");
        status = object.readInt("Status");
        code = object.readString("Code");
        serial = object.readString("Serial");
        link = object.readString("Link");

        // When Created_Time is absent, createdTime keeps its previous value instead of being
        // reset.
        String readStr = object.readText("Created_Time");
        if (readStr != null) {
            createdTime = AppHelper.parseGmtDateToSeconds(readStr);
        }

        message = object.readString("Message");
    }
}
