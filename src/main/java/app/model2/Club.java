/*
 * Models a club whose scalar properties (name, thumbnail, type, admin, moderator ids, member
 * count, free-invite flag) live in the inherited key-value store, while two in-memory lists track
 * people. activeMembers holds those currently in the club. members is a wider roster that
 * addMember, updateMember and setMembers add to, and that loadMembers replaces from a per-club
 * file in the data directory written by saveMembers. parseFrom converts the Mod_Ids and Admin
 * entries into typed values that getModIds and getAdmin read back. addMember and setMembers lock
 * on activeMembers while changing both lists.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

import app.chat.ChatObject;
import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util2.AppHelper;

public class Club extends BaseModel {
    /**
     * People currently in the club; removeMember takes them out, while the roster below keeps
     * them.
     */
    ArrayList<UserProfile> activeMembers = new ArrayList<>();
    /**
     * Everyone seen in the club; addMember and updateMember add at most one entry per id, and
     * removeMember leaves entries here, so findMember with neededActive false still finds departed
     * users.
     */
    ArrayList<UserProfile> members = new ArrayList<>();

    public String getThumbnail() {
        return readString("Thumbnail");
    }

    public int getType() {
        return readInt("Type");
    }

    /**
     * Returns without change when the id is already active or is the admin's, as containsMember
     * checks. Otherwise the profile joins activeMembers and, only if no roster entry shares its
     * id, the roster too, so this path never adds a second roster entry for one id.
     */
    public void addMember(UserProfile u) {
        synchronized (activeMembers) {
            if(containsMember(u.getId())) {
                return;
            }
            activeMembers.add(u);
            boolean f = false;
            for(UserProfile u1 : members) {
                if(u1.getId() == u.getId()) {
                    f = true;
                }
            }
            if(!f) {
                members.add(u);
            }
        }
    }

    public boolean isActive = true;
    public boolean isActive() {
        return isActive;
    }
    /**
     * Merges by id: an existing roster entry gets the new avatar and username in place; otherwise
     * a fresh profile carrying only id, avatar and username is appended, so the caller's object
     * itself is not stored.
     */
    public void updateMember(UserProfile u) {
        UserProfile m = null;
        for(UserProfile up: members) {
            if(u.getId() == up.getId()) {
                m = up;
                break;
            }
        }
        if(m == null) {
            m = new UserProfile();
            m.setId(u.getId());
            m.setAvatar(u.getAvatar());
            m.setUsername(u.username);
            members.add(m);
        } else {
            m.setAvatar(u.getAvatar());
            m.setUsername(u.username);
        }
    }
    public String getIdString() {
        return ChatObject.keyOf(getId(), 1);
    }

    public ArrayList<UserProfile> getMembers() {
        return members;
    }

    /**
     * Searches activeMembers first and returns the first id match; only when neededActive is false
     * does it fall back to the roster, so a departed member is found only in that mode. Returns
     * null when nothing matches.
     */
    public UserProfile findMember(long id, boolean neededActive) {
        for(UserProfile u : activeMembers) {
            if(u.getId() == id) {
                return u;
            }
        }

        if(neededActive) {
            return null;
        }

        for(UserProfile u : members) {
            if(u.getId() == id) {
                return u;
            }
        }
        return null;
    }


    public UserProfile findMemberById(long id) {
        return findMember(id, false);
    }

    public ArrayList<UserProfile> getActiveMembers() {
        return activeMembers;
    }

    /**
     * True when the id is among the moderator ids or equals the admin's id; each int id is widened
     * to long for the comparison.
     */
    public boolean isModerator(UserProfile u) {
        for(int i : getModIds()) {
            if(i == u.getId()) {
                return true;
            }
        }
        return getAdmin().getId() == u.getId();
    }


    /**
     * Rebuilds the roster from the file named getCacheName plus .mem. The roster and loadedTime
     * are reset first, and loadedTime is read from the file only when the arr list is non-empty,
     * so an empty or missing list leaves it at 0 and the roster empty.
     */
    public void loadMembers()  {
        String name = String.format("%s.mem", getCacheName());
        SafeJsonObject j = SafeJsonObject.loadFromStore(AppConfig.dataDir, name);
        ArrayList<SafeJsonObject> s = j.readObjectList("arr");
        loadedTime = 0;
        members.clear();
        if(s != null && s.size() > 0) {
            loadedTime = j.readLong("loaded_time");
            for (SafeJsonObject po : s) {
                UserProfile u = new UserProfile();
                u.parseFrom(po);
                AppHelper.logError("load user " + u.toString());
                members.add(u);
            }
        }

    }

    public boolean isJoinable() {
        return true;
    }

    public String getCacheName() {
        return ChatObject.conversationKey(getId(), 1);
    }
    /**
     * Removes u from activeMembers, lowers the stored member count by one and strips u's id from
     * the moderator list when u is a moderator or the admin; the roster keeps the entry.
     */
    public void removeMember(UserProfile u) {

        activeMembers.remove(u);
        setCurrentMembers(getCurrentMembers() - 1);
        if(isModOrAdmin(u.getId())) {
            removeModId(u.getId());
        }
    }

    /**
     * Rebuilds the moderator list without any entry equal to id and stores it back; each Integer
     * is unboxed and widened, so the match is by value. Example: [3, 7, 3] with id 3 becomes [7].
     */
    public void removeModId(long id) {
        ArrayList<Integer> ids = getModIds();
        ArrayList<Integer> tmp = new ArrayList<>();
        for(int i = 0; i < ids.size(); i++) {
            if(ids.get(i) != id) {
                tmp.add(ids.get(i));
            }
        }
        setModIds(tmp);
    }
    public long loadedTime = 0;
    /**
     * Writes the roster under arr and the current time in milliseconds under loaded_time to the
     * file loadMembers reads, and sets loadedTime to that same time.
     */
    public void saveMembers() {
        String name = String.format("%s.mem", getCacheName());
        SafeJsonObject j = new SafeJsonObject();

        j.putSafe(members, "arr");
        loadedTime = System.currentTimeMillis();
        j.putLong(loadedTime,"loaded_time");
        j.writeFile(AppConfig.dataDir, name);
    }

    public void setAdmin(UserProfile admin) {
        putSafe(admin, "Admin");
    }

    public void setCurrentMembers(int currentMembers) {
        putInt(currentMembers, "Current_Members");
    }

    public void setFreeInvite(boolean freeInvite) {
        putBoolean(freeInvite, "Is_Free_Invite");
    }

    /**
     * Replaces the active list, merges each profile into the roster via updateMember, persists the
     * roster, then sets the member count to the new active size. Merging comes before saveMembers
     * so newly seen users reach the file.
     */
    public void setMembers(ArrayList<UserProfile> members) {
        synchronized (activeMembers) {
            activeMembers.clear();
            activeMembers.addAll(members);
            for(UserProfile u : members) {
                updateMember(u);
            }
            saveMembers();
            setCurrentMembers(activeMembers.size());
        }
    }

    public void setModIds(ArrayList<Integer> modIds) {
        putSafe(modIds, "Mod_Ids");
    }

    public void setName(String name) {
        putSafe(name, "Name");
    }

    public void setThumbnail(String thumbnail) {
        putSafe(thumbnail, "Thumbnail");
    }

    public void setType(int type) {
        putInt(type, "Type");
    }
    @Override
    public boolean isValid() {
        return !AppHelper.isEmptyOrNull(getName());
    }


    /**
     * Mod_Ids may arrive as JSON text or as a JSONArray; either becomes a list of Integer stored
     * through setModIds. Unparseable text, any other type or a non-int element means setModIds is
     * not called. An Admin object is parsed into a UserProfile and stored as that object, which
     * getAdmin casts back.
     */
    @Override
    public void parseFrom(SafeJsonObject protocol) {
        super.parseFrom(protocol);
        java.lang.Object o = protocol.readRaw("Mod_Ids");
        JSONArray array = null;
        if (o instanceof String) {
            try {
                array = new JSONArray((String) o);
            } catch (Throwable ex) {
                array = null;
            }
        } else if (o instanceof JSONArray) {
            array = (JSONArray) o;
        }

        if (array != null) {
            try {
                ArrayList<Integer> ids = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getInt(i));
                }
                setModIds(ids);
            } catch (Throwable e) {

            }
        }
        SafeJsonObject u = protocol.readObject("Admin");
        if (u != null) {
            UserProfile admin = new UserProfile();
            admin.parseFrom(u);
            setAdmin(admin);
        }
    }

    /**
     * Falls back to a new empty profile when no admin is stored, so callers can read getId without
     * a null check.
     */
    public UserProfile getAdmin() {
        UserProfile admin = (UserProfile) readRaw("Admin");
        return admin == null ? new  UserProfile(): admin;
    }
    public int getCurrentMembers() {
        return readInt("Current_Members");
    }


    public boolean isFreeInvite() {
        return readFlag("Is_Free_Invite");
    }


    /**
     * Checks activeMembers and the admin id only, not the roster; the admin's id always counts as
     * contained.
     */
    public boolean containsMember(long id) {
        for(UserProfile u: activeMembers) {
            if(u.getId() == id) {
                return true;
            }
        }
        return getAdmin().getId() == id;
    }

    public boolean isModOrAdmin(long id) {
        if(getAdmin() != null && getAdmin().getId() == id) {
            return true;
        }
        for(int i : getModIds()) {
            if(i == id) {
                return  true;
            }
        }
        return false;
    }
    public boolean isOwnedByMe() {
        return  AppConfig.getCurrentProfile().isCurrentUser(getAdmin());
    }
    /**
     * Mod_Ids holds an ArrayList after setModIds or a JSONArray when read raw; the latter is
     * converted element by element. A missing entry, any other type or a non-int element yields a
     * new empty list.
     */
    public ArrayList<Integer> getModIds() {
        java.lang.Object o = readValue("Mod_Ids");
        if(o instanceof ArrayList) {
            return (ArrayList<Integer>) o;
        } else if (o instanceof JSONArray) {
            try {
                JSONArray array = (JSONArray) o;
                ArrayList<Integer> ids = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getInt(i));
                }
                return ids;
            } catch (Throwable e) {

            }
        }
        return new ArrayList<>();
    }


    public String getName() {
        return readString("Name");
    }
}
