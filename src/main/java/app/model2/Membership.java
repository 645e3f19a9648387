/*
 * Links a membership record to the member's profile. In JSON, the profile is parsed from the same
 * object as the membership, with its id taken from "User_ID". In binary form, writeTo nests the
 * base fields, the id and a flag-guarded account in a child block, and readFrom reads them back in
 * that order.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class Membership extends BaseModel
{
    public UserProfile account;

    @Override
    public boolean readFrom(DataReader in)
    {
        DataReader child = in.getChild();
        if(child==null)
            return false;

        super.readFrom(child);
        setId(child.getId());

        if(child.hasChild())
        {
            account = new UserProfile();
            account.readFrom(child);
        }

        return true;

    }

    @Override
    public void writeTo(HttpResponse out)
    {
        HttpResponse child = new HttpResponse(1000);
        super.writeTo(child);
        child.putLong(getId());

        child.putBoolean(account!=null);

        if(account !=null)
        {
            account.writeTo(child);
        }

        out.addChild(child);
    }

    @Override
    public void parseFrom(SafeJsonObject jsonObject)
    {
        super.parseFrom(jsonObject);
        setId(jsonObject.readLong("ID"));

        UserProfile profile = new UserProfile();
        profile.parseFrom(jsonObject);
        // Set after parseFrom, so the profile's id is the user's id whatever parseFrom took from
        // the shared object.
        profile.setId(jsonObject.readLong("User_ID"));
        account = profile;

    }
}
