/*
 * Plain data for one list row: type selects layout and behaviour, and types 1 to 1999 count as
 * selectable, following the select-all row.
 */
package app.block;

public class ShowHideItem {
    public int type;
    public String title;
    public String description;
    public int iconRes = 0;
    public boolean checked = false;

    public static int TYPE_HEADER = 5000;
    public static int TYPE_ITEM = 5001;
    public static int TYPE_FOOTER = 5003;
    public static int TYPE_DELETE = 5004;

    public boolean isSelectable() {
        return (type > 0 && type < 2000);
    }
}
