/*
 * Describes an effect with diamond prices, parsed from server JSON. parseFrom fills the fields,
 * applies the combined item and profile discount to the three prices, decodes colors, and can
 * build a nested demo Effect from the same JSON. The numeric type decides where the effect
 * applies: types 0, 1, 5 and 6 are checked against the current user profile and the others against
 * the user's room, which isSelected and getOwner both rely on. getCacheKey, loadThumbnail and
 * getLocalDir find the effect's files through EffectManager's folder, and markDone makes
 * getCacheKey return null from then on.
 */
package app.model2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.util.ArrayList;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;

public class Effect extends BaseModel {
	public static String NAME_KEY = "Name";
	public static String THUMBNAIL_KEY = "Thumbnail";
	public static String THUMBNAIL_SV_KEY = "Thumbnail_SV";
	public static String CONTENT_PATH_KEY = "Content_Path";
	public static String CONTENT_SV_KEY = "Content_SV";
	public static String CONTENT_TYPE_KEY = "Content_Type";
	public static String SOUND_PATH_KEY = "Sound_Path";
	public static String SOUND_SV_KEY = "Sound_SV";
	public static String DIAMONDS_W_KEY = "Diamonds_W";
	public static String DIAMONDS_M_KEY = "Diamonds_M";
	public static String DIAMONDS_Y_KEY = "Diamonds_Y";
	public static String IS_SHOW_STORE_KEY = "Is_Show_Store";
	public static String VERSION_KEY = "Version";
	public static String IS_OFFERED_KEY = "Is_Offered";
	public static String LEVEL_KEY = "Level";
	public static String HV_LEVEL_KEY = "HV_Level";
	public static String DEMO_PATH_KEY = "Demo_Path";
	public static String DEMO_SV_KEY = "Demo_SV";
	public static String DEMO_THUMBNAIL_KEY = "Demo_Thumbnail";
	public static String DEMO_THUMBNAIL_SV_KEY = "Demo_Thumbnail_SV";
	public static String VIDEO_URL_KEY = "Video_Url";
	public static String SALE_OFF_KEY = "Sale_Off";
	public static String TINT_COLOR_KEY = "Tint_Color";
	public static String GRADIENT_KEY = "Tint_Color";
	public static String IS_DEFAULT_KEY = "Is_Default";
	public static String OPEN_TITLE_KEY = "Open_Title";
	public static String OPEN_LINK_KEY = "Open_Link";
	public static String GENDER_KEY = "Gender";

    public String name;
    public String thumbnail;
    public String thumbnailSv;
    public String contentPath;
    public String contentSv;
    public int contentType;
    public String soundPath;
    public String soundSv;

    public float diamondsW;
    public float diamondsM;
    public float diamondsY;
    public boolean isShowStore;
    public int saleOff;

    public int version;
    public int width;
    public int height;
    public boolean isOffered;
    public int level;
    public String videoUrl;
    public SafeJsonObject data;

    /**
     * isGroup decides which test isAvailable applies: a group needs children, a single effect
     * needs content.
     */
    public boolean isGroup = false;
    public ArrayList<Effect> children;

    public Effect demo;
    /**
     * Five slots of packed ARGB colors filled by parseTints, so at most five tint groups are kept.
     */
    public int[] tints = new int[]{0,0,0,0,0};
    /**
     * Null when the JSON gives no usable color, otherwise one or two packed ARGB colors set in
     * parseFrom.
     */
    public int[] gradient = null;

    public boolean isDefault = false;
    public boolean isLocked = false;

	public String openTitle;
	public String openLink;

	/**
	 * Builds the placeholder "no effect" entry with id 0 for the given type; its name comes from a
	 * string resource, which is why a Context is needed.
	 */
	public static Effect create(Context context, int type) {
		Effect effect = new Effect();
		effect.name = context.getString(com.tortefen.mykara.R.string.effect_no_effect);
		effect.setId(0L);
		effect.type = type;
		return effect;
	}

	public Point getSize() {
		return new Point(width,height);
	}

	/**
	 * True for types 2, 3 and 4, the same types that isSelected checks against the room.
	 */
	public boolean isMediaType() {
		return type == 3 || type == 4 || type == 2;
	}

	/**
	 * Compares this id with the id the current profile stores for this type: 0, 6, 5 and 1 come
	 * from the user, and 3, 4 and 2 from the user's room. Without a room, or for any other type,
	 * the result is false.
	 */
	public boolean isSelected() {
		boolean b = false;
		UserProfile up = AppConfig.getCurrentProfile().user;

		if (type == 0) {
			b = up.effectIdAvatar == getId();
		} else if (type == 6) {
			b = up.effectIdProfile == getId();
		} else if (type == 5) {
			b = up.effectIdVip == getId();
		} else if (type == 1) {
			b = up.effectIdJoin == getId();
		} else {
			Room room = AppConfig.getCurrentProfile().user.myRoom;
			if (room == null) return b;
			if (type == 3) {
				b = room.backgroundEffectId == getId();
			} else if (type == 4) {
				b = room.selfieEffectId == getId();
			} else if (type == 2) {
				b = room.thumbnailEffectId == getId();
			}
		}
		return b;
	}

	/**
	 * A group is usable only with at least one child; a single effect needs a server or a local
	 * content path.
	 */
	@Override
    public boolean isAvailable() {
		if (isGroup) {
			if (children == null || children.size() == 0) return false;
		} else {
			if (AppHelper.isEmptyOrNull(contentSv) && AppHelper.isEmptyOrNull(contentPath)) return false;
		}
		return true;
	}

	// Input is a comma separated list of r,g,b,a groups
	void parseTints(String tintString, int[] tints) {
		// Only slot 0 is cleared, so slots past the parsed groups keep earlier values; a null
		// string throws at split, the catch swallows it, and only slot 0 is reset.
		tints[0] = 0;
		try {
			String[] values = tintString.split("[,]");
			// Values are taken in groups of four and a trailing partial group is dropped, e.g. 9
			// values give 2 tints.
			int tintLength = values.length / 4;
			int length = Math.min(tintLength, tints.length);
			for (int i = 0; i < length; i++) {
				int r = AppHelper.parseIntSafe(values[i * 4 + 0]) & 0xFF;
				int g = AppHelper.parseIntSafe(values[i * 4 + 1]) & 0xFF;
				int b = AppHelper.parseIntSafe(values[i * 4 + 2]) & 0xFF;
				// Alpha is a 0..1 fraction scaled to 0..255: "255,0,0,0.5" gives alpha 127 and the
				// packed tint 0x7FFF0000.
				int a = ((int) (AppHelper.parseFloatSafe(values[i * 4 + 3]) * 255)) & 0xFF;
				tints[i] = a << 24 | r << 16 | g << 8 | b;
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Once markDone sets this, getCacheKey returns null.
	 */
	boolean done = false;
	public void markDone() {
		done = true;
	}

	// Alpha up to 1 is a fraction, above that it is a 0-255 value
	int parseColor(String[] values, int start) {
		// Only the total length is checked, so callers pass start 0 or 4 with enough values after
		// it.
		if (values.length < 4) return 0;
		int r = AppHelper.parseIntSafe(values[start + 0]) & 0xFF;
		int g = AppHelper.parseIntSafe(values[start + 1]) & 0xFF;
		int b = AppHelper.parseIntSafe(values[start + 2]) & 0xFF;
		// Example: "0,128,255,200" uses alpha 200 as is and packs to 0xC80080FF; "0,128,255,0.5"
		// gives alpha 127.
		int a = AppHelper.parseFloatSafe(values[start + 3]) <= 1 ? ((int)(AppHelper.parseFloatSafe(values[start + 3]) * 255)) : (AppHelper.parseIntSafe(values[start + 3]) & 0xFF);
		return (a) << 24 | r << 16 | g << 8 | b;
	}

	@Override
	public void parseFrom(SafeJsonObject json) {
		super.parseFrom(json);
        this.name = json.readString(NAME_KEY);
        this.thumbnail = json.readString(THUMBNAIL_KEY);
        this.thumbnailSv = json.readString(THUMBNAIL_SV_KEY);
        this.contentPath = json.readString(CONTENT_PATH_KEY);
        this.contentSv = json.readString(CONTENT_SV_KEY);
        this.contentType = json.readIntOr(CONTENT_TYPE_KEY, 0);
        this.soundPath = json.readString(SOUND_PATH_KEY);
        this.soundSv = json.readString(SOUND_SV_KEY);
        // Prices are read as ints but stored as floats so the discount below can leave fractions.
        this.diamondsW = json.readInt(DIAMONDS_W_KEY);
        this.diamondsM = json.readInt(DIAMONDS_M_KEY);
        this.diamondsY = json.readInt(DIAMONDS_Y_KEY);
        this.saleOff = json.readInt(SALE_OFF_KEY);
        this.isShowStore = json.readFlag(IS_SHOW_STORE_KEY);
        this.version = json.readInt(VERSION_KEY);
		this.videoUrl = json.readString(VIDEO_URL_KEY);

		// Discount in percent from the item and the user profile, clamped to 0..100
		int saleOff = this.saleOff + AppConfig.getCurrentProfile().user.saleOff;
		if (saleOff < 0) saleOff = 0;
		if (saleOff > 100) saleOff = 100;
		// Example: price 100 with item discount 20 and profile discount 10 gives 30 percent and a
		// price of 70; a sum of 150 clamps to 100 and the price becomes 0.
		this.diamondsW = (float) (this.diamondsW - this.diamondsW * saleOff / 100.0);
		if (diamondsW < 0) diamondsW = 0;
		this.diamondsM = (float) (this.diamondsM - this.diamondsM * saleOff / 100.0);
		if (diamondsM < 0) diamondsM = 0;
		this.diamondsY = (float) (this.diamondsY - this.diamondsY * saleOff / 100.0);
		if (diamondsY < 0) diamondsY = 0;

		this.isOffered = json.readFlag(IS_OFFERED_KEY);
        this.level = json.readInt(LEVEL_KEY);
        this.isDefault = false;
        // An explicit Is_Default flag wins; otherwise any level above 0 marks the effect as
        // default.
        if (json.hasValue(IS_DEFAULT_KEY))
        	this.isDefault = json.readFlag(IS_DEFAULT_KEY);
        else
        	this.isDefault = this.level > 0;

		this.openTitle = json.readString(OPEN_TITLE_KEY);
		this.openLink = json.readString(OPEN_LINK_KEY);

        gradient = null;
		if (json.hasValue(GRADIENT_KEY)) {
			String value = json.readString(GRADIENT_KEY);
			try {
				// Four values give one color and eight or more give two, with extra values
				// ignored; five to seven values leave gradient null.
				String[] rgba = value.split("[,]");
				if (rgba.length == 4) {
					gradient = new int[1];
					gradient[0] = parseColor(rgba, 0);
				} else if (rgba.length >= 8) {
					gradient = new int[2];
					gradient[0] = parseColor(rgba, 0);
					gradient[1] = parseColor(rgba, 4);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

        demo = null;
        // Both demo keys must be present and non-empty before a demo is built.
        if (json.hasValue(DEMO_PATH_KEY) && json.hasValue(DEMO_SV_KEY)) {
            String path = json.readString(DEMO_PATH_KEY);
            String sv = json.readString(DEMO_SV_KEY);
            if (!AppHelper.isEmptyOrNull(path) && !AppHelper.isEmptyOrNull(sv)) {
                SafeJsonObject demoJson = SafeJsonObject.wrapJson(json);
                // Clearing the demo keys before the nested parseFrom keeps the demo from building
                // a demo of its own; it takes every other value, including prices and tints.
                demoJson.putStringOrRemove(null, DEMO_PATH_KEY);
                demoJson.putStringOrRemove(null, DEMO_SV_KEY);
                Effect effect = new Effect();
                effect.parseFrom(demoJson);
                // The demo then points at the demo content and thumbnail and is forced to content
                // type 1.
                effect.contentPath = path;
                effect.contentSv = sv;
                effect.thumbnail = json.readString(DEMO_THUMBNAIL_KEY);
                effect.thumbnailSv = json.readText(DEMO_THUMBNAIL_SV_KEY);
                effect.contentType = 1;
                demo = effect;
            }
        }

		// Tints are parsed last, into the existing five-slot array.
		String tints = json.readString(TINT_COLOR_KEY);
		parseTints(tints, this.tints);
	}

	/**
	 * Read from the stored JSON on each call rather than kept in a field by parseFrom.
	 */
	public int getGender() {
		return readInt(GENDER_KEY);
	}

    public int getHvLevel() {
        return readInt(HV_LEVEL_KEY);
    }

    @Override
    public String toString() {
		// Writes the current name back into the model's own data before the base class serializes
		// it, so a changed name shows; an empty name leaves the stored one.
		if (!AppHelper.isEmptyOrNull(name)) this.putSafe(name, NAME_KEY);
        return super.toString();
    }

    /**
     * Carries only id, type, name, thumbnail, content, sound and video values; prices, colors,
     * level and demo are left out.
     */
    public SafeJsonObject toBundle() {
        SafeJsonObject bundle = new SafeJsonObject();
        bundle.putSafe(this.getId(), idKey);
        bundle.putSafe(this.type, typeKey);
        bundle.putSafe(this.name, NAME_KEY);
        bundle.putSafe(this.thumbnail, THUMBNAIL_KEY);
        bundle.putSafe(this.thumbnailSv, THUMBNAIL_SV_KEY);
        bundle.putSafe(this.contentPath, CONTENT_PATH_KEY);
        bundle.putSafe(this.contentSv, CONTENT_SV_KEY);
        bundle.putSafe(this.contentType, CONTENT_TYPE_KEY);
        bundle.putSafe(this.soundPath, SOUND_PATH_KEY);
        bundle.putSafe(this.soundSv, SOUND_SV_KEY);
		bundle.putSafe(this.videoUrl, VIDEO_URL_KEY);
        return bundle;
    }

    // Key made from the id and at most the last 20 characters of the effect folder
    public String getCacheKey() {
		// Example: id 12 with folder "effects/avatar/12/content" becomes
		// "effects_avatar_12_content", trimmed to "ts_avatar_12_content", giving
		// "_12_ts_avatar_12_content"; without a folder the key is "_12_".
		if (done) return null;
		String folder = EffectManager.getEffectFolder(this);
		if (folder != null) {
			folder = folder.replace("/", "_");
			if (folder.length() > 20) {
				folder = folder.substring(folder.length() - 20, folder.length());
			}
			return "_" + this.getId() + "_" + folder;
		}
        return "_" + this.getId() + "_";
    }

    public String getFilePath() {
        return EffectManager.getEffectPath(this);
    }

	public BaseModel getOwner() {
		// Types 0, 1, 5 and 6 belong to the profile and all others to the room, which can be null.
		return (type == 0 || type == 1
				|| type == 5 || type == 6) ? AppConfig.getCurrentProfile().user : AppConfig.getCurrentProfile().user.myRoom;
	}

	public Bitmap loadThumbnail(String folder, String baseName) {
		try {
			// The thumbnail is looked up in the parent of the effect folder, or in a named
			// subfolder of that parent.
			String parent = AppHelper.getParentDirectory(EffectManager.getEffectFolder(this));
			DataReader reader = folder != null ? FileUtils.readFile(parent + "/" + folder,baseName) : FileUtils.readFile(parent,baseName);
			// Decodes all bytes of the file; a missing file or any failure gives null.
			return reader != null ? BitmapFactory.decodeByteArray(reader.getBuffer(), 0, reader.getLength()) : null;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public String getLocalDir() {
		String folder = EffectManager.getEffectFolder(this);
		// Null when EffectManager has no folder for this effect.
		return folder != null ? FileUtils.getLocalPath(folder) : null;
	}
}
