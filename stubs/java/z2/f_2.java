// Stand-in for the RTMP client bundled in the app (obfuscated, not served): AMF null.
package z2;

public class f_2 extends c_2 {
    @Override
    public Object toPlain() {
        return null;
    }
}
