// Stand-in for the RTMP client bundled in the app (obfuscated, not served): AMF number.
package z2;

public class g_2 extends c_2 {
    private final double value;

    public g_2(double value) {
        this.value = value;
    }

    public double b() {
        return value;
    }

    @Override
    public Object toPlain() {
        return value;
    }
}
