// Stand-in for the RTMP client bundled in the app (obfuscated, not served): AMF boolean.
package z2;

public class b_2 extends c_2 {
    private final boolean value;

    public b_2(boolean value) {
        this.value = value;
    }

    public boolean b() {
        return value;
    }

    @Override
    public Object toPlain() {
        return value;
    }
}
