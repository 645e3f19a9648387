/*
 * A user profile with contact and social identifiers, a Record and a Room, plus an Address kept by
 * key in the model itself through putSafe and readText. After parseFrom, or a readFrom that
 * returns true, record is non-null. room is set only by parseFrom and is not part of the binary
 * block that writeTo and readFrom exchange.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class UserProfile3 extends BaseModel {
    public String username;
    public String tel;
    public String fbUsername;
    public String fbIdentifier;
    public Record record;
    public Room room;

    @Override
    public boolean readFrom(DataReader reader) {
        DataReader parser = reader.readChild();
        if (parser == null)
            return false;
        super.readFrom(parser);
        this.setId(parser.readLong());
        username = parser.readString();
        tel = parser.readString();
        fbUsername = parser.readString();
        fbIdentifier = parser.readString();
        // Without a record flag, the existing record is kept, and an empty Record is made only if
        // none exists. A later writeTo therefore writes a record.
        if(parser.readBoolean()) {
            record = new Record();
            record.readFrom(parser);
        }
        if(record==null){
            record = new Record();
        }
        return true;
    }

    @Override
    public void writeTo(HttpResponse writer) {
        HttpResponse builder = new HttpResponse(1000);
        super.writeTo(builder);
        builder.writeLong(this.getId());
        builder.writeString(this.username);
        builder.writeString(this.tel);
        builder.writeString(this.fbUsername);
        builder.writeString(this.fbIdentifier);
        if(record!=null){
            builder.writeBoolean(true);
            record.writeTo(builder);
        }else {
            builder.writeBoolean(false);
        }
        writer.writeChild(builder);
    }

    /**
     * A missing or invalid Record falls back to an empty Record, so record is never null
     * afterward. room only changes when a valid Room is present.
     */
    @Override
    public void parseFrom(SafeJsonObject json) {
        // Unlike readFrom, this neither calls super.parseFrom nor sets the id. An existing record
        // is kept when Record is missing or invalid; the empty fallback applies only when no
        // record was set.
        username = json.readText("Username");
        tel = json.readText("Tel");
        fbUsername = json.readText("Fb_Username");
        fbIdentifier = json.readText("Fb_Identifier");
        SafeJsonObject recordJson = json.readObject("Record");
        if(recordJson!=null) {
            Record parsedRecord = new Record();
            parsedRecord.parseFrom(recordJson);
            if(parsedRecord.isValid()) this.record = parsedRecord;
        }
        if(this.record==null){
            this.record = new Record();
        }

        SafeJsonObject roomJson = json.readObject("Room");
        if(roomJson!=null) {
            Room parsedRoom = new Room();
            parsedRoom.parseFrom(roomJson);
            if(parsedRoom.isValid()) this.room = parsedRoom;
        }
    }

    /**
     * Stored under the Address key rather than in a field.
     */
    public String getAddress() { return this.readText("Address");}

    public void setAddress(String address) {
        this.putSafe(address, "Address");
    }
}
