package app.urlscheme;

import java.util.ArrayList;

import app.json.SafeJsonObject;

import app.model2.BaseModel;

import v9.AppConfig;

public class UrlScheme extends BaseModel {
    /**
     * rawUrl keeps the whole input, including any text before the vt_ marker.
     */
    public String rawUrl, scheme;
    public SafeJsonObject params;
    public FrameConfig frameConfig;

    /**
     * Only the alert and action-sheet schemes store a ButtonInfo list under buttons; other schemes
     * have none.
     */
    public ArrayList<ButtonInfo> getButtons() {
        return (ArrayList<ButtonInfo>) params.readValue("buttons");
    }

    public boolean isPresent() {
        return params.readFlag("is_present");
    }

    public static UrlScheme parse(String url) {
        if (url == null) {
            return null;
        }
        int iStartOfScheme = url.indexOf("vt_");
        if (iStartOfScheme < 0) {
            return null;
        }
        String schemeUrl = url.substring(iStartOfScheme);
        int iEndOfScheme = schemeUrl.indexOf("://");
        if (iEndOfScheme <= 0) {
            return null;
        }
        String scheme = schemeUrl.substring(0, iEndOfScheme);
        if (scheme.indexOf("vt_") != 0) {
            return null;
        }
        UrlScheme urlScheme = new UrlScheme();
        urlScheme.rawUrl = url;
        urlScheme.scheme = scheme;
        SafeJsonObject params = new SafeJsonObject();
        String query = schemeUrl.substring(iEndOfScheme + 3);
        if (scheme.equalsIgnoreCase("vt_alert") || scheme.equalsIgnoreCase("vt_actionsheet") || scheme.equalsIgnoreCase("vt_actionsheet_room")) {
            SafeJsonObject presentInfo = SafeJsonObject.fromJsonString(AppConfig.decodeBase64(query));
            ArrayList<ButtonInfo> buttons = new ArrayList<>();
            if (presentInfo != null) {
                params.copyFrom(presentInfo);
                for (SafeJsonObject button : presentInfo.readObjectList("buttons")) {
                    String action = button.readString("url_scheme");
                    // A button's own url_scheme is parsed the same way; if that returns null the
                    // button is still kept, with a null action.
                    UrlScheme buttonUrlScheme = parse(action);
                    ButtonInfo buttonInfo = new ButtonInfo();
                    buttonInfo.name = button.readString("name");
                    buttonInfo.nameEn = button.readString("name_en");
                    buttonInfo.imageUrl = button.readString("image");
                    buttonInfo.gifUrl = button.readString("gif_url");
                    buttonInfo.action = buttonUrlScheme;
                    buttons.add(buttonInfo);
                }
                params.putSafe(buttons, "buttons");
            }
            // Also reached when the payload fails to decode, because presentInfo is then null and
            // no buttons are added.
            if (buttons.size() == 0) {
                return null;
            }
        } else {
            String[] tokens = query.split("[&]");
            for (String token : tokens) {
                int colon = token.indexOf("=");
                // colon > 0 drops tokens without '=' and tokens starting with it; values are
                // stored as the raw text after '='.
                if (colon > 0) {
                    String k = token.substring(0, colon);
                    String v = token.substring(colon + 1);
                    params.putSafe(v, k);
                }
            }
            if (scheme.equalsIgnoreCase("vt_web_nav") || scheme.equalsIgnoreCase("vt_web_nonav")) {
                String presentInfoEncode = params.readString("present_info");
                // present_info takes precedence; the plain parameters are used only when it is
                // absent and Display_Type is given. A present_info that fails to decode leaves
                // frameConfig null.
                if (presentInfoEncode != null) {
                    SafeJsonObject presentInfo = SafeJsonObject.fromJsonString(AppConfig.decodeBase64(presentInfoEncode));
                    if (presentInfo != null) {
                        FrameConfig frameConfig = new FrameConfig();
                        frameConfig.parseFrom(presentInfo);
                        urlScheme.frameConfig = frameConfig;
                    }
                } else if (params.hasValue("Display_Type")) {
                    FrameConfig frameConfig = new FrameConfig();
                    frameConfig.parseFrom(params);
                    urlScheme.frameConfig = frameConfig;
                }
            }
        }
        urlScheme.params = params;
        return urlScheme;
    }
}
