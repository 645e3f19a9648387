/*
 * Describes one song and converts it between three forms: full server JSON (parseFrom), a small
 * JSON subset (parseBasic and toBasicJson, which use the same keys), and a nested binary block
 * (readFrom and writeTo, which must keep the same field order). Extra state, such as the semi data
 * and the hvcs flag, lives in the model's key store rather than in fields. Media checks use the
 * cached copy of source: isVideoFile sniffs its header, and getPcmPath derives a .pcm path from
 * it.
 */
package app.model2;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.storage.MediaCache;
import app.util2.DataReader;
import app.util2.FileUtils;
import app.util2.HttpResponse;

public class Song extends BaseModel {
    public String name;
    public String thumbnail;
    public String source;
    public int sourceType;
    public double duration;
    public long plays;
    public long likes;
    public int songType;
    public int typeCode;
    public EffectInfo artist;
    public Gift genre;
    public Tag tag;
    public Label album;
    public long bitrate;
    public boolean standardized;
    public String xml;
    public long records;
    public UserProfile uploader;

    public Record collection;
    /**
     * Minimum experience level that canPlay compares the current user against.
     */
    public int freeLevel;
    /**
     * Any value above zero makes isPaid true.
     */
    public double price;

    // Flag for Duet
    private boolean hasDuet = false;

    /**
     * Equal positive ids decide on their own. Equal ids that are not positive also need a matching
     * source and sourceType. Example: two songs with id 0, the same source and sourceType 1 count
     * as the same; ids 5 and 5 match whatever their source.
     */
    public boolean isSameSong(Song song) {
        return getId() == song.getId() && (getId() > 0 || source.equals(song.source) && sourceType == song.sourceType);
    }

    public boolean isSemi() {
        return hasValue("semi");
    }

    public void setHvcs(boolean isHvcs) {
        putBoolean(isHvcs, "hvcs");
    }

    /**
     * Stores the semi settings as a nested object under "semi" with its own semi value set to 1.
     * isSemi and getSemiData only test whether the key is present.
     */
    public void setSemi(String url, String effect, double startAudio) {
        SafeJsonObject semiData = new SafeJsonObject();
        semiData.putInt(1, "semi");

        semiData.putStringOrRemove(url, "semi_url");
        semiData.putStringOrRemove(effect, "semi_effect");
        semiData.putDouble(startAudio, "semi_startaudio");

        putSafe(semiData, "semi");
    }

    //region Video
    boolean isVideo = false;

    public boolean isVideoFile() {
        if (isVideo) {
            return true;
        }

        // Only a cached file is inspected; with no cache path the result stays false.
        String path = MediaCache.findCachedPathAbove(source, MediaCache.maxBufferSize);

        if (path != null) {
            HttpResponse buffer = new HttpResponse(100);
            // Read the file header to check the container signature
            FileUtils.readFileHead(buffer, 28, path);

            // MP4-family files begin with a 4-byte box size followed by "ftyp" and a brand, so
            // each signature is compared starting at byte 4 of the 28-byte head.
            String[] signatures = new String[]{
                    "ftypM4V",
                    "ftypMSNV",
                    "ftypisom",
                    "ftypmp42",
                    "ftypqt",
            };
            byte[] fileData = buffer.getBytes();

            for (int i = 0; i < signatures.length; i++) {
                String sign = signatures[i];
                // Assumes a match, then clears it at the first byte that differs.
                isVideo = true;
                for (int j = 0; j < sign.length(); j++) {
                    if ((byte) sign.charAt(j) != fileData[j + 4]) {
                        isVideo = false;
                        break;
                    }
                }

                if (isVideo) break;
            }
        }

        return isVideo;
    }

    public boolean isPaid() {
        return price > 0;
    }

    public void parseBasic(SafeJsonObject object) {
        setId(object.readLong("ID"));
        name = object.readString("Name");
        thumbnail = object.readString("Thumbnail");
        duration = object.readDouble("Duration");
        source = object.readString("Source");
        xml = object.readString("Xml");
        sourceType = object.readInt("Source_Type");
    }

    @Override
    public boolean readFrom(DataReader reader) {
        // The fields live inside their own block; without one nothing is read and false is
        // returned.
        DataReader parentReader = reader.readBlock();
        if (parentReader == null)
            return false;

        super.readFrom(parentReader);
        setId(parentReader.readLong());
        name = parentReader.readString();
        thumbnail = parentReader.readString();
        source = parentReader.readString();
        sourceType = parentReader.readInt();
        plays = parentReader.readLong();
        likes = parentReader.readLong();
        type = parentReader.readInt();

        // Only the uploader's id and username travel in the binary form.
        UserProfile user = new UserProfile();
        user.setId(parentReader.readLong());
        user.username = parentReader.readString();
        uploader = user;

        songType = parentReader.readInt();

        // Genre
        long genreId = parentReader.readLong();
        String genreName = parentReader.readString();
        // An id of -1 marks an absent genre, matching what writeTo writes for a null genre; the
        // same rule applies to the tag below.
        if (genreId != -1) {
            Gift genre = new Gift();
            genre.setId(genreId);
            genre.name = genreName;
            this.genre = genre;
        }

        // Tag
        long tagId = parentReader.readLong();
        String tagName = parentReader.readString();
        if (tagId != -1) {
            Tag tag = new Tag();
            tag.setId(tagId);
            tag.name = tagName;
            this.tag = tag;
        }

        // This int is read and discarded. writeTo puts a fixed 123 in the same slot, so the later
        // fields stay at the right positions.
        parentReader.readInt();
        bitrate = parentReader.readInt();

        // A stored bitrate of 0 is replaced by 50.
        if (bitrate == 0) bitrate = 50;

        standardized = parentReader.readBoolean();
        duration = parentReader.readDouble();

        // The artist is rebuilt from its name alone, since the block carries no artist id.
        EffectInfo artist = new EffectInfo();
        artist.name = parentReader.readString();
        this.artist = artist;

        return true;
    }

    @Override
    public void writeTo(HttpResponse writer) {
        // Everything is staged in a separate buffer and wrapped as one block, so readFrom can take
        // it back with readBlock.
        HttpResponse parentWriter = new HttpResponse(2000);
        super.writeTo(parentWriter);

        parentWriter.writeLong(getId());
        parentWriter.writeString(name);
        parentWriter.writeString(thumbnail);
        parentWriter.writeString(source);
        parentWriter.writeInt(sourceType);
        parentWriter.writeLong(plays);
        parentWriter.writeLong(likes);
        parentWriter.writeInt(type);

        // Creator
        if (uploader != null) {
            parentWriter.writeLong(uploader.getId());
            parentWriter.writeString(uploader.username);
        } else {
            // A missing uploader is written as id -1 and an empty name; readFrom still builds an
            // uploader from these values.
            parentWriter.writeLong(-1);
            parentWriter.writeString("");
        }

        parentWriter.writeInt(songType);

        // Genre
        if (genre != null) {
            parentWriter.writeLong(genre.getId());
            parentWriter.writeString(genre.name);
        } else {
            parentWriter.writeLong(-1);
            parentWriter.writeString("");
        }
        // Tag
        if (tag != null) {
            parentWriter.writeLong(tag.getId());
            parentWriter.writeString(tag.name);
        } else {
            parentWriter.writeLong(-1);
            parentWriter.writeString("");
        }

        // Fixed filler for the slot that readFrom skips.
        parentWriter.writeInt(123);
        parentWriter.writeInt((int) bitrate);

        parentWriter.writeBoolean(standardized);
        parentWriter.writeDouble(duration);

        // Artist name
        if (artist == null || artist.name == null) {
            parentWriter.writeString("");
        } else {
            parentWriter.writeString(artist.name);
        }

        writer.writeBlock(parentWriter);
    }

    @Override
    public void parseFrom(SafeJsonObject object) {
        super.parseFrom(object);
        setId(object.readLong("ID"));
        name = object.readString("Name");
        thumbnail = object.readText("Thumbnail");

        // Sometimes the server sends 'null' as a String
        if (thumbnail != null) {
            if (thumbnail.equals("null")) {
                thumbnail = null;
            }
        }

        // Sometimes the server sends 'null' as a String
        source = object.readString("Source");
        if (source != null) {
            if (source.equals("null")) source = null;
        }

        sourceType = object.readInt("Source_Type");
        // A type-2 source whose path contains ".mp4" is switched to type 0. The null check comes
        // first because isMp4 dereferences source.
        if (sourceType == 2 && source != null && isMp4()) {
            sourceType = 0;
        }

        standardized = object.readFlag("Standardized");
        duration = object.readDouble("Duration");
        plays = object.readLong("Play");
        likes = object.readLong("Like");
        type = object.readInt("Type");
        records = object.readLong("Records");
        // Both typeCode here and songType below come from the same Song_#_Type key.
        typeCode = object.readInt("Song_#_Type");

        UserProfile profile = new UserProfile();
        profile.setId(object.readLong("User_ID"));
        profile.username = object.readString("Username");
        uploader = profile;

        songType = object.readInt("Song_#_Type");

        // Genre
        if (object.hasValue("Genre_ID")) {
            Gift genre = new Gift();
            genre.setId(object.readLong("Genre_ID"));
            genre.name = object.readString("Genre_Name");
            this.genre = genre;
        }

        // Tag
        if (object.hasValue("Tag_ID")) {
            Tag tag = new Tag();
            tag.setId(object.readLong("Tag_ID"));
            tag.name = object.readString("Tag_Name");
            this.tag = tag;
        }

        // Artist
        if (!object.isNull("A_ID")) {
            long artistId = object.readLong("A_ID");
            if (artistId > 0) {
                EffectInfo artist = new EffectInfo();
                artist.setId(artistId);
                artist.name = object.readString("A_Name");
                this.artist = artist;
            }
        } else {
            EffectInfo artist = new EffectInfo();
            artist.setId(0);
            artist.name = object.readString("A_Name");
            if (artist.name == null) {
                artist.name = "";
            }
            this.artist = artist;
        }

        // Album
        if (object.hasValue("Album_ID")) {
            long albumId = object.readLong("Album_ID");
            if (albumId > 0) {
                Label album = new Label();
                album.setId(albumId);
                album.text = object.readString("Album_Name");
                this.album = album;
            }
        }

        // hasDuet is reset to false when the key is absent, unlike genre, tag and album, which
        // keep their earlier values.
        if (object.hasValue("Has_Duet")) {
            hasDuet = object.readFlag("Has_Duet");
        } else {
            hasDuet = false;
        }

        this.xml = object.readString("Xml");

        this.price = object.readDouble("Price");
        this.freeLevel = object.readInt("Free_Level");
    }

    /**
     * Needs a non-null source. The match must start after position 0, so a source beginning with
     * ".mp4" does not count.
     */
    public boolean isMp4() {
        return source.indexOf(".mp4") > 0;
    }

    /**
     * True when "http" appears anywhere in source, not only at the start.
     */
    public boolean isUrl() {
        return source.indexOf("http") != -1;
    }

    /**
     * Playable when the current user's experience level is at least freeLevel.
     */
    public boolean canPlay() {
        return AppConfig.getCurrentProfile().user.getExpLevel() >= freeLevel;
    }

    public boolean isHvcs() {
        return readFlagOr("hvcs", false);
    }

    /**
     * Appends ".pcm" to the path of the cached media file for source.
     */
    public String getPcmPath() {
        return MediaCache.findCachedPathAbove(source, MediaCache.maxBufferSize) + ".pcm";
    }

    public SafeJsonObject getSemiData() {
        if (hasValue("semi"))
            return readObject("semi");

        return null;
    }

    /**
     * Writes the same keys that parseBasic reads, so ID, name, thumbnail, duration, source, xml
     * and source type survive a round trip.
     */
    public SafeJsonObject toBasicJson() {
        SafeJsonObject object = new SafeJsonObject();

        object.putSafe(getId(), "ID");
        object.putSafe(name, "Name");
        object.putSafe(thumbnail, "Thumbnail");
        object.putSafe(duration, "Duration");

        object.putSafe(source, "Source");
        object.putSafe(xml, "Xml");
        object.putInt(sourceType, "Source_Type");

        return object;
    }

    public String getThumbnail() {
        return thumbnail;
    }
    //endregion
}
