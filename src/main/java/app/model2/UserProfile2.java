/*
 * Account details: full name, phone, address and password. In binary form the fields sit inside
 * one block. readFrom passes the read password through AppConfig.encryptString, and writeTo passes
 * the stored password through AppConfig.encodeSessionKey before writing. parseFrom takes the
 * password from JSON without either call, so the value held depends on which path filled it.
 */
package app.model2;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class UserProfile2 extends BaseModel {

    public String fullname, tel, address, password;

    @Override
    public boolean readFrom(DataReader r) {

        // A missing block returns false and leaves every field unchanged.
        DataReader rs = r.readBlock();

        if(rs != null) {

            super.readFrom(rs);

            fullname = rs.readString();
            tel = rs.readString();
            address = rs.readString();
            password = AppConfig.encryptString(rs.readString());

            return true;
        }

        return false;
    }

    @Override
    public void writeTo(HttpResponse r) {

        // Fields go into a separate response that is appended as one block, matching readBlock in
        // readFrom.
        HttpResponse rs = new HttpResponse(1000);

        super.writeTo(rs);
        rs.writeString(fullname);
        rs.writeString(tel);
        rs.writeString(address);
        rs.writeString(AppConfig.encodeSessionKey(password));

        r.writeBlock(rs);
    }

    @Override
    public void parseFrom(SafeJsonObject json) {

        super.parseFrom(json);

        fullname = json.readString("Fullname");
        tel = json.readString("Tel");
        address = json.readString("Address");
        password = json.readString("Password");
    }
}
