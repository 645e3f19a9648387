/*
 * Holds the two strings that buildVideoUrl wraps around a video id, kept in a SafeJsonObject under
 * the keys named by urlPrefix and urlSuffix.
 */
package app.videourl;

import app.json.SafeJsonObject;

public class UrlBuilder
{
    public static String urlPrefix = "prefix";
    public static String urlSuffix = "suffix";
    SafeJsonObject settings;

    public UrlBuilder()
    {
        this.settings = new SafeJsonObject();

        // Value comes first and key second, the same order in which helptext is stored and then
        // read back by name in VideoLinkDetector.
        settings.putSafe("http://www.youtube.com/watch?v=", urlPrefix);
        settings.putSafe("&nomobile=1&app=desktop&persist_app=1", urlSuffix);
    }

    public String readSetting(String key)
    {
        return readSettingOr(key, "");
    }

    public String readSettingOr(String key, String defVal)
    {
        try
        {
            // Any exception from the read falls back to defVal, so a failed read returns the
            // default instead of throwing.
            return settings.readStringOr(key, defVal);
        }
        catch(Throwable ignored)
        {

        }

        return defVal;
    }


}
