/*
 * Statistics for one posted song: play, like and share counts, a post time in seconds, the Song
 * and the posting user. parseFrom builds both the Song and the user from the same JSON object.
 * readFrom and writeTo exchange a binary child block in matching order. isValid and isFinal read
 * songRecord, so it must be set before they are called.
 */
package app.model2;

import app.json.SafeJsonObject;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;

public class SongStats extends BaseModel {

    public Song songRecord;
    public long time;
    public long play;
    public int countSong;
    public long like;
    public long share;
    public UserProfile user;


    /**
     * Valid when the song has a non-empty source or has type 1.
     */
    @Override
    public boolean isValid() {
        return ((songRecord.source!=null && songRecord.source.length()>0)
                || isFinal());
    }

    /**
     * Any exception is printed and reports false. Fields read before it stay set, and later
     * ones keep their prior values.
     */
    @Override
    public boolean readFrom(DataReader reader) {
        try {
            DataReader parser = reader.readChild();
            if (parser == null)
                return false;
            super.readFrom(parser);
            this.setId(parser.readLong());

            this.play = parser.readLong();
            this.like = parser.readLong();
            this.time = parser.readLong();

            if (parser.readBoolean()) {
                Song song = new Song();
                song.readFrom(parser);
                this.songRecord = song;
            }

            if (parser.readBoolean()) {
                UserProfile profile = new UserProfile();
                profile.readFrom(parser);
                this.user = profile;
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A presence flag precedes each nested object, and readFrom checks it. share and countSong are
     * not written, so readFrom does not restore them.
     */
    @Override
    public void writeTo(HttpResponse writer) {
        HttpResponse builder = new HttpResponse(5000);
        super.writeTo(builder);

        builder.writeLong(getId());
        builder.writeLong(play);
        builder.writeLong(like);
        builder.writeLong(time);

        builder.writeBoolean(songRecord != null);
        if (songRecord != null) {
            songRecord.writeTo(builder);
        }

        if (user != null) {
            builder.writeBoolean(true);
            user.writeTo(builder);
        } else {
            builder.writeBoolean(false);
        }
        writer.writeChild(builder);
    }

    @Override
    public void parseFrom(SafeJsonObject json) {
        super.parseFrom(json);
        setId(json.readLong("ID"));
        play = json.readLong("Play");
        like = json.readLong("Like");
        share = json.readLong("Share");
        countSong = json.readInt("Count_Song");
        String tmpDate = json.readText("Time");
        time = AppHelper.parseGmtDateToSeconds(tmpDate);

        // A user is attached only when User_ID is present, and it carries just an id, a username
        // and a type.
        if (json.hasValue("User_ID")) {
            UserProfile tmpUser = new UserProfile();
            tmpUser.setId(json.readLong("User_ID"));
            tmpUser.username = json.readText("Username");
            tmpUser.type2 = json.readInt("User_Type");
            user = tmpUser;
        }

        // The song is parsed from the whole stats object. Song_ID, if present, replaces whatever
        // id that parse gave, and the song's own plays and likes are zeroed.
        Song song = new Song();
        song.parseFrom(json);
        if(json.hasValue("Song_ID")){
            song.setId(json.readLong("Song_ID"));
        }
        song.plays = 0L;
        song.likes = 0L;
        songRecord = song;
    }

    public boolean hasPosted = false;

    public boolean isFinal() {
        return this.songRecord.type == 1;
    }
}
