/*
 * Keeps a file's top-level boxes in the list inherited from BoxContainer. It writes them to a
 * channel in list order, reports the total size as the sum of the box sizes, and lists them in
 * toString.
 */
package app.velvetec;

import com.coremedia.iso.boxes.Box;
import app.container.BoxContainer;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Container holding the top-level boxes of a file.
 */
public class IsoFile extends BoxContainer {

    /**
     * Creating one builds a PropertiesBoxFactory, which loads its properties resources right away.
     */
    protected BoxFactory boxFactory = new PropertiesBoxFactory();

    public IsoFile() {
        super("");
    }

    /**
     * Copies the low 8 bits of up to four chars. A shorter or null type leaves the rest zero, for
     * example "ab" gives 'a','b',0,0, and any chars beyond four are dropped.
     */
    public static byte[] toFourCCBytes(String type) {
        byte rawType[] = new byte[4];

        if (type != null) {
            for (int i = 0; i < Math.min(4, type.length()); i++) {
                rawType[i] = (byte) type.charAt(i);
            }
        }
        return rawType;
    }

    @Override
    public void writeTo(WritableByteChannel bb) throws IOException {
        // Boxes are written back to back in list order.
        for (Box box : boxes) {
            if (bb instanceof FileChannel) {
                FileChannel fc = (FileChannel) bb;
                long start = fc.position();
                box.writeTo(bb);
                long end = fc.position();
            } else {
                box.writeTo(bb);
            }
        }
    }

    public long getSize() {
        // Starts at 0, so an empty list reports size 0.
        long size = 0;
        for (Box box : boxes) {
            size += box.getSize();
        }
        return size;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("IsoFile[");
        // A null list prints as "unparsed" instead of failing.
        if (boxes == null) {
            buffer.append("unparsed");
        } else {
            for (int i = 0; i < boxes.size(); i++) {
                if (i > 0) {
                    buffer.append(";");
                }
                buffer.append(boxes.get(i).toString());
            }
        }
        buffer.append("]");

        return buffer.toString();
    }
}
