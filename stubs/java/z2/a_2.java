// Stand-in for the RTMP client bundled in the app (obfuscated, not served): AMF array.
package z2;

import java.util.ArrayList;
import java.util.List;

public class a_2 extends c_2 {
    private final List<c_2> items = new ArrayList<>();

    public void b(c_2 item) {
        items.add(item);
    }

    public List<c_2> c() {
        return items;
    }

    @Override
    public Object toPlain() {
        List<Object> out = new ArrayList<>();
        for (c_2 item : items) {
            out.add(item == null ? null : item.toPlain());
        }
        return out;
    }
}
