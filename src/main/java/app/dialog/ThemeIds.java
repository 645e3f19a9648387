/*
 * Holds one public compile-time int constant, which Java inlines into each use.
 */
package app.dialog;

public final class ThemeIds {
    public static final int theme = 2131820870;
}
