/*
 * Describes a donation: the donating user, the donation itself, a list of further donations, and a
 * target entry whose class depends on entryType. In binary form all fields sit inside one block.
 * writeTo builds them in a separate HttpResponse and appends it with writeBlock, and readFrom
 * opens it with readBlock. JSON parsing handles more target kinds than the binary reader. JSON
 * builds a Record for 0, a Topic for 1, a UserProfile for 2, a Room for 3 and a ShopItem2 for 150
 * or 151, while readFrom builds only Record and Topic.
 */
package app.model2;

import java.util.ArrayList;

import app.json.SafeJsonObject;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class DonationEntry extends BaseModel {

    public UserProfile user;
    public RewardConfig donation;
    public int entryType;
    public ArrayList<RewardConfig> donations;
    public BaseModel entry;

    /**
     * donations starts out empty, so readFrom can append to it and writeTo can call size() without
     * a null check.
     */
    public DonationEntry() {
        donations = new ArrayList<RewardConfig>();
    }

    @Override
    public boolean readFrom(DataReader r) {
        // Every field is read from the inner block; when there is no block, readFrom returns false
        // and changes nothing.
        DataReader rs = r.readBlock();
        if (rs == null) {
            return false;
        }

        super.readFrom(rs);

        if (rs.readBoolean()) {
            user = new UserProfile();
            user.readFrom(rs);
        }

        if (rs.readBoolean()) {
            donation = new RewardConfig();
            donation.readFrom(rs);
        }

        // A count of zero or less reads no items; items are appended to the existing list, so
        // reading twice into one object accumulates donations.
        int len = rs.readInt();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                RewardConfig aDonation = new RewardConfig();
                aDonation.readFrom(rs);
                donations.add(aDonation);
            }
        }

        entryType = rs.readInt();
        // The type comes before the presence flag. An entry object is built only for types 0
        // (Record) and 1 (Topic); for other types entry stays as it was.
        if (rs.readBoolean()) {
            switch (entryType) {
                case 0:
                    entry = new Record();
                    entry.readFrom(rs);
                    break;
                case 1:
                    entry = new Topic();
                    entry.readFrom(rs);
                    break;
            }
        }


        return true;
    }

    @Override
    public void writeTo(HttpResponse r) {

        // Fields are written into a separate response first, so the whole entry goes out as one
        // block that readFrom reads back with readBlock.
        HttpResponse rs = new HttpResponse(10000);

        super.writeTo(rs);

        if (user != null) {
            rs.writeBoolean(true);
            user.writeTo(rs);
        } else {
            rs.writeBoolean(false);
        }

        if (donation != null) {
            rs.writeBoolean(true);
            donation.writeTo(rs);
        } else {
            rs.writeBoolean(false);
        }

        // The count is written before the items, matching the length read in readFrom; an empty
        // list writes just 0.
        rs.writeInt(donations.size());
        for (int i = 0; i < donations.size(); i++) {
            donations.get(i).writeTo(rs);
        }

        // entryType is written before the presence flag, which is the order readFrom relies on to
        // pick the entry class.
        rs.writeInt(entryType);
        if (entry != null) {
            rs.writeBoolean(true);
            entry.writeTo(rs);
        } else {
            rs.writeBoolean(false);
        }

        r.writeBlock(rs);
    }

    @Override
    public void parseFrom(SafeJsonObject json) {
        super.parseFrom(json);
        // When readObject gives null for User or Donation, the existing field is left unchanged.
        SafeJsonObject inner = json.readObject("User");
        if (inner != null) {
            UserProfile obj = new UserProfile();
            obj.parseFrom(inner);
            user = obj;
        }

        inner = json.readObject("Donation");
        if (inner != null) {
            RewardConfig obj = new RewardConfig();
            obj.parseFrom(inner);
            donation = obj;
        }

        // entryType must be read before Entry, because it picks the class to parse into. For
        // example, 151 parses a ShopItem2, while an unlisted value such as 4 leaves entry as it
        // was.
        entryType = json.readInt("Entry_Type");

        inner = json.readObject("Entry");
        if (inner != null) {
            if (entryType == 0) {
                Record obj = new Record();
                obj.parseFrom(inner);
                entry = obj;
            } else if (entryType == 1) {
                Topic obj = new Topic();
                obj.parseFrom(inner);
                entry = obj;
            } else if (entryType == 2) {
                UserProfile obj = new UserProfile();
                obj.parseFrom(inner);
                entry = obj;
            } else if (entryType == 3) {
                Room obj = new Room();
                obj.parseFrom(inner);
                entry = obj;
            } else if (entryType == 151 || entryType == 150) {
                ShopItem2 obj = new ShopItem2();
                obj.parseFrom(inner);
                entry = obj;
            }
        }

        // The list is replaced only when the Donations key exists; otherwise the list from the
        // constructor or an earlier read stays.
        if (json.hasValue("Donations")) {
            ArrayList<RewardConfig> dons = new ArrayList<>();
            ArrayList<SafeJsonObject> dts = json.readObjectArray("Donations");
            for (SafeJsonObject o : dts) {
                RewardConfig obj = new RewardConfig();
                obj.parseFrom(o);
                dons.add(obj);
            }

            this.donations = dons;
        }
    }
}
