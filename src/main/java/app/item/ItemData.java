/*
 * Holds one item's display and value data, filled from a property-list dictionary by the keyed
 * constructor or left empty by the no-argument one. Titles and descriptions are kept in both
 * languages, and the getters choose one on each call from the AppConfig language setting.
 */
package app.item;

import com.dd.plist.NSDictionary;
import v9.AppConfig;
import app.system.AppUtils;

/**
 * Class chứa thông tin một item
 */
public class ItemData {

    /**
     * Dictionary keys read by the config constructor; each field below is filled from its matching
     * key.
     */
    private final String keyTitleVn = "TitleVN";
    private final String keyTitleEn = "TitleEN";
    private final String keyType = "Type";
    private final String keyValue = "Value";
    private final String keyIconPath = "IconPath";
    private final String keyMaxValue = "MaxValue";
    private final String keyDescriptionVn = "DescriptionVN";
    private final String keyDescriptionEn = "DescriptionEN";

    /**
     * Neither constructor sets these, so callers assign them after construction.
     */
    public String name;
    public String category;
    public String group;

    public String titleVn;
    public String titleEn;
    public int type;
    public Object value;
    public String iconPath;
    public String maxValue;
    public String descriptionVn;
    public String descriptionEn;

    /**
     * Defaults for every new instance, which neither constructor changes.
     */
    public int level = 2;
    public boolean locked = false;
    public boolean hidden = false;

    public ItemData() {
    }

    public ItemData(NSDictionary config) {
        titleVn = AppUtils.getString(config, keyTitleVn, "");
        titleEn = AppUtils.getString(config, keyTitleEn, "");
        type = AppUtils.getInt(config, keyType, 0);
        // When the integer lookup gives -1, Value is re-read as a string with default N. So value
        // holds either an Integer or a String, and an integer -1 stored under Value also takes the
        // string path.
        int valueInt = AppUtils.getInt(config, keyValue, -1);
        if (valueInt == -1) {
            value = AppUtils.getString(config, keyValue, "N");
        } else {
            value = valueInt;
        }
        iconPath = AppUtils.getString(config, keyIconPath, "");
        maxValue = AppUtils.getString(config, keyMaxValue, "");
        descriptionVn = AppUtils.getString(config, keyDescriptionVn, "");
        descriptionEn = AppUtils.getString(config, keyDescriptionEn, "");

    }

    public String getDescription() {
        // The language is checked on each call, so a language switch applies without rebuilding
        // the item.
        if (AppConfig.isVietnamese()) {
            return descriptionVn;
        } else {
            return descriptionEn;
        }
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public String getTitle() {
        if (AppConfig.isVietnamese()) {
            return titleVn;
        } else {
            return titleEn;
        }
    }

    public Object getValue() {
        return value;
    }
}
