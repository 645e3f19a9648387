/*
 * Models a sent postcard: its card, wish text, song and display names, the sender, receiver and
 * record objects, the sender photo and a set of image URLs. All of these are filled from JSON by
 * parseFrom.
 */
package app.model2;

import java.util.Vector;

import app.json.SafeJsonObject;

public class Postcard extends BaseModel
{
    public String wishContent;
    public String songName;
    public String senderName;
    public String receiverName;

    public Vector<UserProfile> recipients;

    public Card card;

    public UserProfile sender;
    public UserProfile receiver;

    public Record record;
    public String songImageUrl;
    public String userImageUrl;
    public String wishImageUrl;
    public String wSongImageUrl;
    public String wUserImageUrl;
    public String wWishImageUrl;
    public String senderPhotoUrl;

    /**
     * Needs a positive id and a card with a positive id, and other fields may be missing.
     */
    @Override
    public boolean isValid()
    {
        if(getId()<=0 || card==null || card.getId()<=0)
            return false;

        return true;
    }

    @Override
    public void parseFrom(SafeJsonObject jsonObject)
    {
        super.parseFrom(jsonObject);

        setId(jsonObject.readLong("ID"));
        wishContent = jsonObject.readString("Wish_Content");
        senderPhotoUrl = jsonObject.readString("Sender_Photo_Url");
        senderName = jsonObject.readString("Sender_Display_Name");
        receiverName = jsonObject.readString("Receiver_Display_Name");
        songName = jsonObject.readString("Song_Display_Name");

        // A nested object is built only when its key holds one. Otherwise card, sender, receiver
        // and record keep their previous values, so on a first parse they stay null.
        SafeJsonObject jso = jsonObject.readObject("Card");
        if (jso != null)
        {
            card = new Card();
            card.parseFrom(jso);
        }

        jso = jsonObject.readObject("Sender");
        if (jso != null)
        {
            sender = new UserProfile();
            sender.parseFrom(jso);
        }

        jso = jsonObject.readObject("Receiver");
        if (jso != null)
        {
            receiver = new UserProfile();
            receiver.parseFrom(jso);
        }

        jso = jsonObject.readObject("Record");
        if (jso != null)
        {
            record = new Record();
            record.parseFrom(jso);
        }

        // The image URLs are read with readText, while the names above use readString.
        songImageUrl = jsonObject.readText( "Song_Image_Url");
        userImageUrl = jsonObject.readText( "User_Image_Url");
        wishImageUrl = jsonObject.readText( "Wish_Image_Url");
        wSongImageUrl = jsonObject.readText( "WSong_Image_Url");
        wUserImageUrl = jsonObject.readText( "WUser_Image_Url");
        wWishImageUrl = jsonObject.readText( "WWish_Image_Url");
    }
}
