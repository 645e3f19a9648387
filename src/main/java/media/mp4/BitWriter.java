/*
 * Packs values MSB-first into a ByteBuffer from its starting position by adding the shifted bits
 * into bytes already there, so the target bits must start as zero and each value must fit in n
 * bits.
 */
package media.mp4;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BitWriter {
    int bitOffset = 0;
    int start;
    private ByteBuffer buffer;

    public BitWriter(ByteBuffer buffer) {
        this.buffer = buffer;
        start = buffer.position();
    }

    public void writeBits(int number, int n) {
        int endBitInCurrentByte = 8 - bitOffset % 8;

        // Example: at bitOffset 0, writeBits(5, 3) shifts 5 left by 5 to 160, stored as byte -96
        // (0xA0).
        if (n <= endBitInCurrentByte) {
            int v = buffer.get(start + bitOffset / 8);
            v = v < 0 ? v + 256 : v;
            int remainingBitsInByte = endBitInCurrentByte - n; // how many bits do we have to shift left
            number = number << remainingBitsInByte;
            v += number;
            v = v > 127 ? v - 256 : v;
            buffer.put(start + bitOffset / 8, (byte) v);

            bitOffset += n;

        } else {
            // Example: at bitOffset 6, writing 11 in 4 bits puts 11 >> 2 = 2 into the last 2 bits,
            // then 11 & 3 = 3 into the next byte.
            int bitsToWrite = n - endBitInCurrentByte;
            writeBits(number >> bitsToWrite, endBitInCurrentByte);
            writeBits(number & ((1 << bitsToWrite) - 1), bitsToWrite);

        }
        ((Buffer) buffer).position(start + bitOffset / 8 + (bitOffset % 8 > 0 ? 1 : 0));
    }


}
