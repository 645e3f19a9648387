// Stand-in for the RTMP client bundled in the app (obfuscated, not served): AMF string.
package z2;

public class i_2 extends c_2 {
    private final String value;
    private final boolean key;

    public i_2(String value, boolean key) {
        this.value = value;
        this.key = key;
    }

    public String d() {
        return value;
    }

    public boolean isKey() {
        return key;
    }

    @Override
    public Object toPlain() {
        return value;
    }
}
