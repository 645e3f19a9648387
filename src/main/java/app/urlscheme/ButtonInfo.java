/*
 * Holds one parsed button's labels, image addresses and tap action.
 */
package app.urlscheme;

public class ButtonInfo {
    public String name, nameEn, imageUrl, gifUrl;
    public UrlScheme action;
}
