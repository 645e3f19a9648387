/*
 * Models a shop item whose prices, images, effects and links are filled from server JSON by
 * parseFrom, or from a compact record by fillFrom, which reads the keys toRecord writes. readFrom
 * and writeTo exchange a smaller subset through a child DataReader and HttpResponse and must keep
 * the same field order. Some values live only in the inherited record and are fetched on demand
 * through readInt, readString and readFlag; Enable among them is stored there by parseFrom and
 * setEnable. The load methods put server images into an ImageView with Glide, falling back to
 * drawables bundled by name.
 */
package app.model2;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tortefen.mykara.BaseApplication;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util.ViewUtils;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;

public class ShopItem2 extends BaseModel {
    public String name;
    public String image;
    public String imageSv;
    public String imageLargeSv;
    public String imageBigSv;
    public int beans;
    public int point;
    public double exBeans;
    public int saleOff;
    public boolean isAllowEx = false;
    public int type5;
    public int subType;
    public String openLink;
    public String guideLink;
    public String openTitle;
    public String backgroundSv;
    public int thumbEffectId;
    public int bgEffectId;
    public int pieces;
    public double exDiamonds;
    public Effect comboEffect;
    public double buffFactor;
    public int buffDays;
    public ArrayList<Present> luckyItems;
    /**
     * Private and float; readFrom and writeTo carry it as an int, so any fraction is lost in that
     * form.
     */
    private float diamonds;

    public int getHvType(){
        return readInt("HV_Type");
    }

    public String getRoomIds(){
        return readString("Room_Ids");
    }

    /**
     * The expiry text is parsed as a GMT date and returned as a Unix time.
     */
    public long getRoomIdsExpire(){
        return AppHelper.parseGmtDateToUnix(readString("R_Ids_Expire"));
    }

    public int getSectionId(){
        return readInt("Section_ID");
    }

    /**
     * An id of 0 or less means no thumbnail effect and skips the profile lookup.
     */
    public Effect getThumbEffect(){
        if(thumbEffectId > 0){
            return AppConfig.getCurrentProfile().client.findEffect(thumbEffectId);
        }
        return null;
    }

    public String getEnableIds(){
        return readString("Enable_Ids");
    }

    public long getUserIdsExpire(){
        return AppHelper.parseGmtDateToUnix(readString("U_Ids_Expire"));
    }

    /**
     * The keys match those fillFrom reads, so a record can rebuild the item; Combo_Threshold comes
     * from the inherited record and fillFrom does not read it back.
     */
    public SafeJsonObject toRecord(){
        SafeJsonObject json = new SafeJsonObject();
        json.putSafe(getId(), "ID");
        json.putSafe(name, "Name");
        json.putSafe(image, "Image");
        json.putSafe(imageSv, "Image_SV");
        json.putSafe(imageLargeSv, "Image_Large_SV");
        json.putSafe(imageBigSv, "Image_Big_SV");
        json.putSafe(beans, "Beans");
        json.putSafe(diamonds, "Diamonds");
        json.putSafe(saleOff, "Sale_Off");
        json.putSafe(exBeans, "Ex_Beans");
        json.putSafe(exDiamonds, "Ex_Diamonds");
        json.putInt(type5, "Type");
        json.putInt(subType, "Sub_Type");
        json.putInt(getComboThreshold(), "Combo_Threshold");
        json.putLong(thumbEffectId, "Thumb_Effect_ID");
        json.putLong(bgEffectId, "Bg_Effect_ID");
        if(comboEffect != null){
            // The combo effect is nested as its own object, which fillFrom hands to
            // Effect.parseFrom.
            json.putSafe(comboEffect.toBundle(), "Combo_Effect");
        }
        return json;
    }

    public void loadThumb(ImageView iv){
        Drawable dbl = null;
        // The bundled drawable is looked up under the Large path; a lookup failure is ignored and
        // leaves it null.
        try {
            dbl = ViewUtils.getDrawableByName(BaseApplication.getInstance(), this.getLargeImagePath());
        }catch (Exception ex){
        }

        // The server image takes precedence, with its URL as Glide's cache signature; with no URL
        // and no bundled drawable the view is left as it was.
        if(this.imageLargeSv != null){
            Glide.with(iv.getContext()).load(this.imageLargeSv).apply(new RequestOptions().signature(new ObjectKey(this.imageLargeSv))).into(iv);
        }
        else{
            if(dbl != null)
                iv.setImageDrawable(dbl);
        }
    }

    public void loadIcon(ImageView iv){
        Drawable dbl = null;

        try {
            dbl = ViewUtils.getPopupDrawableByName(BaseApplication.getInstance(), this.image);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The bundled popup drawable is the placeholder while the background URL loads; without a
        // URL it is set directly, and a null drawable clears the view.
        if(backgroundSv != null){
            Glide.with(BaseApplication.getInstance()).load(backgroundSv).apply(new RequestOptions().placeholder(dbl)).into(iv);
        }
        else iv.setImageDrawable(dbl);
    }

    public void loadImageSv(ImageView iv){
        Drawable dbl = null;

        try {
            dbl = ViewUtils.getDrawableByName(BaseApplication.getInstance(), this.image);
        }catch (Exception ex){
            ex.printStackTrace();

        }
        // Same pattern as loadIcon, using the plain bundled drawable and imageSv.
        if(imageSv != null){
            Glide.with(BaseApplication.getInstance()).load(imageSv).apply(new RequestOptions().placeholder(dbl)).into(iv);
        }
        else iv.setImageDrawable(dbl);
    }

    /**
     * Raw Tint_Color text, set by parseFrom only when the key is present and expanded by
     * parseTintColors.
     */
    private String tintColor;

    public float getBuffHours(){
        return readFloat("Buff_Hours");
    }

    public String getLargeImagePath(){
        String path = this.image;
        if(path != null){
            // Only a two-part path is rewritten: "gifts/rose" becomes "gifts/Large/rose"; paths
            // with no slash or several slashes come back unchanged.
            String[] arr = path.split("[/]");
            if(arr.length == 2){
                path = arr[0] + "/Large/" + arr[1];
            }
        }
        return path;
    }

    // tint color text holds groups of "r,g,b,a" with alpha in 0..1
    public ArrayList<Integer> parseTintColors(){
        ArrayList<Integer> arr = new ArrayList<>();
        if(TextUtils.isEmpty(tintColor)){
            return arr;
        }
        try{
            String[] cols = tintColor.split(",");
            // Only whole groups of four are used, so a trailing partial group is ignored and fewer
            // than four parts give an empty list.
            if(cols.length >= 4){
                int i=0;
                while (i < cols.length / 4){
                    int r = (int) Float.parseFloat(cols[i*4+0]);
                    int g = (int) Float.parseFloat(cols[i*4+1]);
                    int b = (int) Float.parseFloat(cols[i*4+2]);
                    // Alpha is a 0..1 fraction scaled and truncated: "255,0,0,0.5" gives alpha 127
                    // with red 255. A parse error stops the loop and the colours built so far are
                    // returned.
                    int a = (int)(255 * Float.parseFloat(cols[i*4+3]));
                    arr.add(Color.argb(a, r, g, b));
                    i++;
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return arr;
    }

    public void fillFrom(SafeJsonObject json){
        // A null record leaves every field as it was.
        if(json == null){
            return;
        }
        setId(json.readLong("ID"));
        name = json.readString("Name");
        image = json.readString("Image");
        imageSv = json.readString("Image_SV");
        imageLargeSv = json.readString("Image_Large_SV");
        imageBigSv = json.readString("Image_Big_SV");
        beans = json.readInt("Beans");
        diamonds = json.readFloat("Diamonds");
        saleOff = json.readInt("Sale_Off");
        exBeans = json.readDouble("Ex_Beans");
        exDiamonds = json.readDouble("Ex_Diamonds");
        type5 = json.readInt("Type");
        subType = json.readInt("Sub_Type");
        thumbEffectId = json.readInt("Thumb_Effect_ID");
        bgEffectId = json.readInt("Bg_Effect_ID");
        // comboEffect is replaced only when the key is present; otherwise any earlier effect
        // stays.
        if(json.hasValue("Combo_Effect")){
            comboEffect = new Effect();
            SafeJsonObject obj = json.readObject("Combo_Effect");
            comboEffect.parseFrom(obj);
        }
    }

    public void setEnable(boolean enable){
        putBoolean(enable, "Enable");
    }

    @Override
    public boolean readFrom(DataReader reader) {
        // The item sits in its own child block; a missing block reports false and changes nothing.
        DataReader subReader = reader.readChild();
        if(subReader == null) return false;

        super.readFrom(subReader);
        // The read order here must mirror writeTo exactly, since the values carry no keys.
        setId(subReader.readLong());

        name = subReader.readString();
        image = subReader.readString();

        imageSv = subReader.readString();
        imageLargeSv = subReader.readString();

        beans = subReader.readInt();
        exBeans = subReader.readDouble();
        diamonds = subReader.readInt();
        exDiamonds = subReader.readDouble();
        point = subReader.readInt();
        return true;
    }

    @Override
    public void writeTo(HttpResponse response) {
        // Fields go into a separate response that is then appended as a child, matching the
        // readChild call in readFrom.
        HttpResponse subRsp = new HttpResponse(10000);
        super.writeTo(subRsp);

        subRsp.writeLong(getId());
        subRsp.writeString(name);
        subRsp.writeString(image);
        subRsp.writeString(imageSv);
        subRsp.writeString(imageLargeSv);
        subRsp.writeInt(beans);
        subRsp.writeDouble(exBeans);
        subRsp.writeInt((int) diamonds);
        subRsp.writeDouble(exDiamonds);
        subRsp.writeInt(point);
        response.writeChild(subRsp);
    }

    @Override
    public void parseFrom(SafeJsonObject json) {
        super.parseFrom(json);
        setId(json.readLong("ID"));
        name = json.readString("Name");
        image = json.readString("Image");
        imageSv = json.readString("Image_SV");
        imageLargeSv = json.readString("Image_Large_SV");
        imageBigSv = json.readString("Image_Big_SV");
        backgroundSv = json.readString("Background_SV");
        beans = json.readInt("Beans");
        exBeans = json.readDouble("Ex_Beans");
        diamonds = json.readFloat("Diamonds");
        exDiamonds = json.readDouble("Ex_Diamonds");
        point = json.readInt("Point");
        isAllowEx = json.readFlag("Is_Allow_Ex");
        // Enable is kept in the inherited record rather than a field, which is where isEnable
        // reads it.
        putBoolean(json.readFlag("Enable"), "Enable");
        type5 = json.readInt("Type");
        subType = json.readInt("Sub_Type");
        openLink = json.readText("Open_Link");
        guideLink = json.readText("Guide_Link");
        openTitle = json.readText("Open_Title");
        saleOff = json.readInt("Sale_Off");
        thumbEffectId = json.readInt("Thumb_Effect_ID");
        bgEffectId = json.readInt("Bg_Effect_ID");
        pieces = json.readInt("Pieces");
        buffFactor = json.readDouble("Buff_Factor");
        buffDays = json.readInt("Buff_Days");
        // A combo effect is built only when Combo_Name is non-empty; otherwise comboEffect keeps
        // its previous value.
        if(json.hasValue("Combo_Name") && !AppHelper.isEmptyOrNull(json.readString("Combo_Name"))){
            comboEffect = new Effect();
            comboEffect.name = json.readString("Combo_Name");
            comboEffect.contentPath = json.readString("Combo_Path");
            comboEffect.contentSv = json.readString("Combo_SV");
            comboEffect.contentType = json.readInt("Combo_Type");
        }
        // A localized name replaces Name when present: for locale "en_US" the key "en_US" is
        // tried, then "en"; if both are empty the JSON Name stays.
        String locale = AppConfig.getLocaleString();
        if(locale != null){
            String name = json.readText(locale);
            if(name == null || name.length() == 0){
                String[] arr = locale.split("_");
                name = json.readText(arr[0].toLowerCase());
            }
            if(name != null && name.length() > 0){
                this.name = name;
            }
        }
        SafeJsonObject jsonLucky = json.readObject("Lucky_Items");
        if(jsonLucky != null){
            ArrayList<SafeJsonObject> items = jsonLucky.readObjectList("Items");
            // An absent or empty list leaves luckyItems unchanged, so it may stay null.
            if(items != null && items.size() > 0){
                ArrayList<Present> lst = new ArrayList<>();
                for(SafeJsonObject subJson : items){
                    Present li = new Present();
                    // Each present takes its position in the list, found with indexOf, as its id.
                    li.setId(items.indexOf(subJson));
                    li.parseFrom(subJson);
                    lst.add(li);
                }
                luckyItems = lst;
            }
        }
        if(json.hasValue("Tint_Color")){
            tintColor = json.readString("Tint_Color");
        }
    }

    public Effect getBgEffect(){
        if(bgEffectId > 0){
            return AppConfig.getCurrentProfile().client.findEffect(bgEffectId);
        }
        return null;
    }

    public int getComboThreshold(){
        return readInt("Combo_Threshold");
    }

    public String getDescription(){
        return readString("Description");
    }

    // a combined discount above 20% is replaced by the larger single discount, at least 20%
    public float getDiscountedDiamonds(){
        float price = diamonds;
        int userOff = 0;
        // The user's own discount counts only when the item's record sets Is_Apply_User_Off.
        if(readFlag("Is_Apply_User_Off")){
            userOff = AppConfig.getCurrentProfile().user.saleOff;
        }
        int sale = userOff + this.saleOff;
        // Sums up to 20 apply as they are (5+10 gives 15%, so 100 becomes 85); a larger sum falls
        // back to the bigger single discount floored at 20: 15+10 gives 20%, 30+5 gives 30%.
        sale = sale > 20 ? Math.max(20, Math.max(userOff, saleOff)) : sale;
        price -= price * sale / 100.0;
        // A discount above 100 would make the price negative, so it is clamped to 0.
        return price < 0 ? 0 : price;
    }

    public float getDiamonds(){
        return diamonds;
    }

    public boolean isEnable(){
        return readFlag("Enable");
    }

    public int getExchangeId(){
        return readInt("Exchange_ID");
    }

    public String getFormattedUrl(){
        String url = openLink;
        // An empty or null openLink is returned as it is.
        if(!TextUtils.isEmpty(url)){
            SessionManager profile = AppConfig.getCurrentProfile();
            // Links with "%@" get the user id and token substituted in that order: "%@" becomes %s
            // and "%lld" becomes %d, so "...?uid=%lld&tk=%@" takes the id, then the token.
            if(url.contains("%@")){
                String pattern = url.replace("%@", "%s");
                if(pattern.contains("%lld")){
                    pattern = pattern.replace("%lld", "%d");
                }
                url = String.format(pattern, profile.user.getId(), profile.user.token);
            }
            else{
                // Other links get the auth parameters appended and the item id added as e_id.
                url = AppConfig.appendAuthParams(url);
                url += String.format("&e_id=%d", getId());
            }
        }
        return url;
    }
}
