/*
 * Models a user's campaign entry: the event, the registrant and account profiles, and the actions
 * already done. It is filled either from server JSON through parseFrom or from the binary form
 * through readFrom. writeTo nests the base fields, the id and a flag-guarded event and
 * registration in a child block, and readFrom reads a child block in the same order. The account
 * is read only from JSON and is not written. isRegistrationComplete compares the event's required
 * action types with the done actions. addDidActions merges new actions without repeating a type.
 */
package app.model2;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.SafeJsonObject;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class Campaign extends BaseModel
{

    public Event event;
    public UserProfile account;
    public UserProfile3 register;
    public int version;
    public int flags;
    public long createdTime;
    public Vector<SafeJsonObject> didActions;

    @Override
    public boolean isValid()
    {
        // A campaign without a valid event is invalid whatever its other fields hold.
        if(event==null || !event.isValid())
            return false;

        return true;
    }

    @Override
    public boolean readFrom(DataReader in)
    {
        // Everything is read from the nested child reader, and a missing child fails the whole
        // read with false.
        DataReader child = in.getChild();
        if(child==null)
            return false;

        super.readFrom(child);
        setId(child.getId());

        if(child.hasChild())
        {
            event = new Event();
            event.readFrom(child);

        }

        if(child.hasChild())
        {
            register = new UserProfile3();
            register.readFrom(child);
        }

        return true;

    }

    @Override
    public void writeTo(HttpResponse out)
    {
        // The campaign is written into its own child buffer, which is then attached to out as one
        // nested block.
        HttpResponse child = new HttpResponse(1000);
        super.writeTo(child);
        child.putLong(getId());

        // A presence flag precedes each optional object so the reader can tell whether it follows.
        // Event comes before register, the same order readFrom uses.
        child.putBoolean(event!=null);

        if(event !=null)
        {
            event.writeTo(child);
        }

        child.putBoolean(register!=null);

        if(register !=null)
        {
            register.writeTo(child);
        }

        out.addChild(child);
    }

    @Override
    public void parseFrom(SafeJsonObject jsonObject)
    {
        // Unlike readFrom and writeTo, this parse does not call the base class first.
        setId(jsonObject.readLong("ID"));

        SafeJsonObject jso = jsonObject.readObject("Register");
        if(jso!=null) {
            UserProfile3 registration = new UserProfile3();
            registration.parseFrom(jso);
            register = registration;
        }

        jso = jsonObject.readObject("Event");
        if(jso!=null) {
            Event evt = new Event();
            evt.parseFrom(jso);
            event = evt;
        }

        jso = jsonObject.readObject("Account");
        if(jso!=null) {
            UserProfile profile = new UserProfile();
            profile.parseFrom(jso);
            account = profile;
        }

        // Created_Time is parsed as a GMT date string and stored in seconds.
        createdTime = AppHelper.parseGmtDateToSeconds(jsonObject.readText("Created_Time"));

        // didActions is rebuilt on every parse, so actions merged earlier through addDidActions
        // are dropped.
        didActions = new Vector<>();
        if (jsonObject.hasValue("Did_Actions")) {
            try {

                String dat = jsonObject.readString("Did_Actions");

                // Only a value that starts with '[' is parsed as a JSON array. If an element fails
                // to parse, the elements added before it stay and the rest are skipped.
                if(dat.indexOf("[")==0)
                {
                    JSONArray dactions = new JSONArray(dat);
                    for (int i=0;i< dactions.length();i++)
                    {
                        JSONObject jo = dactions.getJSONObject(i);
                        SafeJsonObject sjo = new SafeJsonObject(jo);
                        didActions.addElement(sjo);
                    }
                }
            } catch (Throwable ex) {
            }
        }

        version = jsonObject.readInt("Version");
    }

    /**
     * Returns true for an ended event or an event with no action list, without checking
     * registration. Otherwise it needs a registration whose record id is positive and whose tel is
     * not empty, and every action type must appear in didActions. For example, event actions of
     * types 1 and 2 with done actions [1] give false.
     */
    public boolean isRegistrationComplete()
    {

        if(event==null)
            return false;

        if(event.isEnded())
            return true;

        if(event.actions==null)
            return true;

        if(register==null || register.record.getId()<=0 ||  register.tel==null ||  register.tel.length()<=0 )
            return false;


        for (SafeJsonObject action : event.actions)
        {
            if(!hasDidAction(action.readInt("type")))
                return false;
        }

        return true;
    }

    public boolean hasDidAction(int atype)
    {
        // With no done actions, or with no event, no type counts as done.
        if(didActions==null || didActions.size()==0)
            return false;

            if(event==null)
                return false;

            for (SafeJsonObject da : didActions)
            {
                if(atype==da.readInt("type"))
                    return true;
            }
            return false;
    }

    public void addDidActions(Vector<SafeJsonObject> newActions)
    {
        if(didActions==null)
        {
            didActions = new Vector<>();
        }

        // The list is created even when newActions is null, so after this call didActions is not
        // null.
        if(newActions==null)
            return;

        for (SafeJsonObject newAction : newActions)
        {
            // A new action is added only if no held action has the same type. Merging types 2, 5
            // and 5 into [2] adds one 5, because the second 5 finds the first after it is added.
            int nat = newAction.readInt("type");

            boolean found = false;
            for (SafeJsonObject da : didActions)
            {
                if(nat==da.readInt("type"))
                {
                    found = true;
                    break;
                }
            }

            if(!found)
                didActions.add(newAction);
        }
    }
}
