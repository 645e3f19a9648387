// Stand-in for the RTMP client bundled in the app (obfuscated, not served): AMF object.
package z2;

import java.util.LinkedHashMap;
import java.util.Map;

public class h_2 extends c_2 {
    private final Map<String, c_2> properties = new LinkedHashMap<>();

    public Map<String, c_2> b() {
        return properties;
    }

    public void d(String key, double value) {
        properties.put(key, new g_2(value));
    }

    public void e(String key, int value) {
        properties.put(key, new g_2(value));
    }

    public void f(String key, String value) {
        properties.put(key, new i_2(value, false));
    }

    public void g(String key, c_2 value) {
        properties.put(key, value);
    }

    @Override
    public Object toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, c_2> e : properties.entrySet()) {
            out.put(e.getKey(), e.getValue() == null ? null : e.getValue().toPlain());
        }
        return out;
    }
}
