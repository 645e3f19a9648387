/*
 * Holds a card's layout, fonts, colours, images and frames, set in one pass by parseFrom from a
 * SafeJsonObject after the base model has parsed its part. Frames and colours arrive as
 * comma-separated text and go through the two local parsers, which never throw: missing or bad
 * text becomes a default, a 10x10 rect at the origin or colour 0. Which keys feed background and
 * the four plain frames depends on AppConfig.isTabletMode() at the moment of parsing, so a card
 * parsed before the mode changes keeps the old values.
 */
package app.model2;

import android.graphics.Rect;

import app.json.SafeJsonObject;
import v9.AppConfig;

/**
 * Card layout read from JSON. Each w-prefixed field is read from the matching W-prefixed key, and
 * none of them depends on AppConfig.isTabletMode().
 */
public class Card extends BaseModel {



    public String name;
    public String thumbnail;
    public String background;
    public String wBackground;

    public String userFontName;
    public float userFontSize;
    public float wUserFontSize;
    public int userFontColor;
    public int wUserFontColor;

    public String songFontName;
    public float songFontSize;
    public float wSongFontSize;
    public int songFontColor;
    public int wSongFontColor;

    public String wishContent;
    public String wishFontName;
    public float wishFontSize;
    public float wWishFontSize;
    public int wishFontColor;
    public int wWishFontColor;

    public String photoUrl;
    public String wPhotoUrl;

    public Rect userFrame;
    public Rect songFrame;
    public Rect wishFrame;
    public Rect photoFrame;
    public Rect wUserFrame;
    public Rect wSongFrame;
    public Rect wWishFrame;
    public Rect wPhotoFrame;
    public Rect playButtonFrame;
    public Rect playButtonFrame2;

    @Override
    public void parseFrom(SafeJsonObject json) {
        super.parseFrom(json);
        setId(json.readLong("ID"));
        name = json.readString("Name");
        thumbnail = json.readString("Thumbnail");
        // While AppConfig.isTabletMode() is set, the background and the four non-w frames come from
        // the _L keys instead.
        if(AppConfig.isTabletMode())
            background = json.readString("Background_L");
        else   background = json.readString("Background");
        wBackground = json.readString("WBackground");
        userFontName = json.readString("User_Font_Name");
        userFontSize = json.readFloat("User_Font_Size");
        wUserFontSize = json.readFloat("WUser_Font_Size");
        songFontName = json.readString("Song_Font_Name");
        songFontSize = json.readFloat("Song_Font_Size");
        wSongFontSize = json.readFloat("WSong_Font_Size");

        wishContent = json.readString("Wish_Content");
        wishFontName = json.readString("Wish_Font_Name");
        wishFontSize = json.readFloat("Wish_Font_Size");
        wWishFontSize = json.readFloat("WWish_Font_Size");

        photoUrl = json.readString("Photo_Url");
        wPhotoUrl = json.readString("WPhoto_Url");

        // The frame keys follow the same tablet switch as the background; the w-prefixed frames
        // below come from one key set in both modes.
        if(AppConfig.isTabletMode()) {
            userFrame = parseRect(json.readString("User_Frame_L"));
            songFrame = parseRect(json.readString("Song_Frame_L"));
            wishFrame = parseRect(json.readString("Wish_Frame_L"));
            photoFrame = parseRect(json.readString("Photo_Frame_L"));
        }
        else{
            userFrame = parseRect(json.readString("User_Frame"));
            songFrame = parseRect(json.readString("Song_Frame"));
            wishFrame = parseRect(json.readString("Wish_Frame"));
            photoFrame = parseRect(json.readString("Photo_Frame"));
        }
        wUserFrame = parseRect(json.readString("WUser_Frame"));

        wSongFrame = parseRect(json.readString("WSong_Frame"));
        // Both play-button frames come from the Play_Button_Frame key; each parseRect call builds
        // its own Rect, so changing one does not move the other.
        playButtonFrame = parseRect(json.readString("Play_Button_Frame"));
        playButtonFrame2 = parseRect(json.readString("Play_Button_Frame"));

        wWishFrame = parseRect(json.readString("WWish_Frame"));
        wPhotoFrame = parseRect(json.readString("WPhoto_Frame"));

        // A missing or malformed colour stays 0, which is fully transparent black.
        songFontColor = parseColor(json.readString("Song_Font_Color"));
        wSongFontColor = parseColor(json.readString("WSong_Font_Color"));
        wishFontColor = parseColor(json.readString("Wish_Font_Color"));
        wWishFontColor = parseColor(json.readString("WWish_Font_Color"));
        userFontColor = parseColor(json.readString("User_Font_Color"));
        wUserFontColor = parseColor(json.readString("WUser_Font_Color"));
    }

    // "r,g,b,a" text to an ARGB int
    int parseColor(String raw){
        if(raw == null || raw.length() == 0) return 0;
        try {
            String[] cols = raw.split(",");
            // Missing trailing parts stay 0, so "255,0,0" yields alpha 0; a fifth part overruns
            // this array and ends in the catch, returning 0.
            int[] rgbas = new int[]{0,0,0,0};

            for(int i=0;i < cols.length ; i++){
                rgbas[i] = Integer.parseInt(cols[i].trim());
            }
            // Alpha goes to the top byte, then red, green, blue: "255,128,0,255" gives 0xFFFF8000.
            // Components are shifted unmasked, so each must already lie in 0..255.
            int color = (rgbas[3]<<24) |(rgbas[0]<<16)|(rgbas[1]<<8)|(rgbas[2]);
            return color;
        }catch (Throwable tx){
            tx.printStackTrace();
            return 0;
        }
    }

    // "x,y,width,height" text to a Rect
    Rect parseRect(String rs){
        // Null or empty text gives a 10x10 rect at the origin instead of null, the same default a
        // parse failure returns.
        if(rs == null || rs.length() == 0) return new Rect(0,0,10,10);
        try {
            String[] rects = rs.split(",");
            // Parts not present stay 0, so "5,5" gives an empty rect at (5,5); a fifth part
            // overruns the array and falls to the default.
            float[] size = new float[]{0, 0, 0, 0};
            for (int i = 0; i < rects.length; i++) {
                size[i] = Float.parseFloat(rects[i].trim());
            }
            // The third and fourth numbers are sizes added to the origin to form the right and
            // bottom edges: "10,20,100,50" becomes Rect(10, 20, 110, 70). Fractions are summed
            // before truncating toward zero.
            int right = (int) (size[0] + size[2]);
            int top = (int) (size[3] + size[1]);
            return new Rect((int) size[0], (int) size[1], right, top);
        }catch (Throwable tx){
            return new Rect(0,0,10,10);
        }
    }

}
