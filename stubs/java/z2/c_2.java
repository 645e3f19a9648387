// Stand-in for the RTMP client bundled in the app (obfuscated, not served): AMF value base type.
package z2;

public abstract class c_2 {
    /** The value as a plain Java/JSON value (String, Boolean, Double, List, Map or null). */
    public abstract Object toPlain();
}
