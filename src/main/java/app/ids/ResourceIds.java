/*
 * Four public compile-time int constants; Java copies their values into every class that reads
 * them.
 */
package app.ids;

public final class ResourceIds {
    public static final int resIdFirst = 2131755014;
    public static final int resIdSecond = 2131755025;
    public static final int resIdThird = 2131755046;
    public static final int resIdFourth = 2131755047;

}
