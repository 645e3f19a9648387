/*
 * Writes a fixed 3-byte descriptor: a tag byte, a length of 1, then the predefined value as a
 * single unsigned byte. getSize returns the same 3 so callers can size parent buffers.
 */
package media.mp4;

import app.velvetec.IsoTypeWriter;
import java.nio.ByteBuffer;

public class SLConfigDescriptor extends BaseDescriptor {
    int predefined;


    public ByteBuffer toByteBuffer() {
        ByteBuffer data = ByteBuffer.allocate(3);
        IsoTypeWriter.writeUInt8(data, 0x06);
        IsoTypeWriter.writeUInt8(data, 1);
        IsoTypeWriter.writeUInt8(data, predefined);
        return data;
    }

    public void setPredefined(int predefined) {
        this.predefined = predefined;
    }

    @Override
    public String toString() {
        return "SLConfigDescriptor{" +
                "predefined=" + predefined +
                '}';
    }

    @Override
    public int getSize() {
        return 3;
    }
}
