/*
 * Represents one play-queue entry linking a user and a song with selfie and priority flags.
 * parseFrom reads a server object with a full user parse, while toBundle and loadFromBundle form a
 * pair that carries the entry through summary user JSON and basic song JSON.
 */
package app.model2;

import app.json.SafeJsonObject;

public class QueueEntry extends BaseModel {

    public String entryId;
    public UserProfile user;
    public Song song;
    public int index;
    public String title;
    public boolean isSelfie;
    public long timestamp;
    public String playingUrl;

    public boolean isSetPriority = false;

    public QueueEntry() {
    }


    public boolean isPlaying = false;
    public boolean isLocked = false;
    public int priority = -1;
    @Override
    public void parseFrom(SafeJsonObject j) {
        super.parseFrom(j);
        entryId = j.readString("ID");
        if(j.hasValue("User")) {
            SafeJsonObject userJson = j.readObject("User");
            UserProfile ac = new UserProfile();
            ac.parseFrom(userJson);
            this.user = ac;
        }
        if(j.hasValue("Song")) {
            SafeJsonObject songJson = j.readObject("Song");
            Song s = new Song();
            s.parseBasic(songJson);
            this.song = s;
        }
        isSelfie = j.readFlag("Is_Selfie");
        isSetPriority = j.readFlag("Is_Set_Priority");
    }


    /**
     * Both user and song must already be set, since each is dereferenced to build its JSON.
     */
    public SafeJsonObject toBundle() {
        SafeJsonObject j = new SafeJsonObject();
        j.putSafe(entryId,"ID");
        j.putSafe(user.toSummaryJson(),"User");
        j.putSafe(song.toBasicJson(),"Song");
        j.putSafe(isSelfie,"Is_Selfie");
        j.putBoolean(isSetPriority, "Is_Set_Priority");
        return j;
    }

    /**
     * A null bundle changes nothing. The user is restored through applySummary, not a full
     * parse.
     */
    public void loadFromBundle(SafeJsonObject j) {
        if(j == null) {
            return;
        }
        entryId = j.readString("ID");
        if(j.hasValue("User")) {
            SafeJsonObject userJson = j.readObject("User");
            UserProfile ac = new UserProfile();
            ac.applySummary(userJson);
            this.user = ac;
        }
        if(j.hasValue("Song")) {
            SafeJsonObject songJson = j.readObject("Song");
            Song s = new Song();
            s.parseBasic(songJson);
            // When the song JSON carries a semi entry, its url, effect and start-audio values are
            // also applied to the rebuilt song.
            if(songJson.hasValue("semi")) {
                s.setSemi(songJson.readString("semi_url"), songJson.readString("semi_effect"), songJson.readDouble("semi_startaudio"));
            }

            this.song = s;
        }
        isSelfie = j.readFlag("Is_Selfie");
        playingUrl = j.readString("playing_url");
        isSetPriority = j.readFlag("Is_Set_Priority");
    }



}
