package media.mp4;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads big-endian bit fields, starting at the buffer position at construction. bitOffset counts
 * bits from there.
 */
public class BitReader {
    int bitOffset;
    int start;
    private ByteBuffer buffer;

    public BitReader(ByteBuffer buffer) {
        this.buffer = buffer;
        start = buffer.position();
    }

    public int getBitPosition() {
        return bitOffset;
    }

    public int readBits(int n) {
        int v = buffer.get(start + bitOffset / 8);
        // Java bytes are signed, so adding 256 maps the value to 0..255.
        v = v < 0 ? v + 256 : v;
        // 8 - bitoffset % 8: number of bits available in the current byte
        int endBitInCurrentByte = 8 - bitOffset % 8;

        int r;
        if (n <= endBitInCurrentByte) {
            // there are enough remaining bits in the 'current' byte to fullfill the request.
            int remainingBitsInByte = endBitInCurrentByte - n; // bits of the current byte left after this read
            v = v << bitOffset % 8 & 0xFF;  // clear the left most bits which were already consumed
            r = v >> (bitOffset % 8 + remainingBitsInByte);
            bitOffset += n;
        } else {
            int bitsToRead = n - endBitInCurrentByte;
            // A read that crosses a byte takes the rest of this byte as high bits and the
            // remainder from the next byte.
            r = (readBits(endBitInCurrentByte) << bitsToRead) + readBits(bitsToRead);

        }
        ((Buffer) buffer).position(start + (int) Math.ceil(bitOffset / 8.));

        return r;
    }

}
