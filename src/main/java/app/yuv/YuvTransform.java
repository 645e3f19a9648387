/*
 * Mirrors, rotates and re-lays out semi-planar 4:2:0 frames, whose chroma follows Y as interleaved
 * byte pairs with one pair per 2x2 block. Rotations return the static scratch buffer and layout
 * changes return altBuffer, both made by allocateBuffers. mirror is the exception and writes into
 * an array the caller supplies.
 */
package app.yuv;

public class YuvTransform {
    private static byte[] scratch;
    private static byte[] altBuffer;

    // mirrors the Y plane horizontally and moves each interleaved chroma pair with it
    public static byte[] mirror(byte[] data, byte[] yuv, int w, int h) {
        // Each chroma pair is written once for every pixel of its 2x2 block, always from the same
        // source, so the loop order does not matter. With w=4, x=0 gives xp=3 and copies source
        // pair 1 into pair 0 of its row, keeping the byte order.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int xp = w - x - 1;
                int row = w * y;
                yuv[row + x] = data[row + xp];
                int i = w * h;
                int uvRow = (w >> 1) * (y >> 1);
                int vp = ((xp >> 1) + uvRow) * 2 + i;
                int up = i + (uvRow + (x >> 1)) * 2;
                yuv[up] = data[vp];
                yuv[up + 1] = data[vp + 1];
            }
        }
        return yuv;
    }

    public static void allocateBuffers(int size) {
        scratch = new byte[size];
        altBuffer = new byte[size];
    }

    // up-side down
    public static byte[] rotate180(byte[] data, int w, int h) {
        // Reverses Y byte by byte but chroma pair by pair, so each pair keeps its byte order; with
        // w*h=16 the first pair written is data[22], data[23].
        int i = w * h;

        int yp = 0;
        for (int y = i - 1; y >= 0; y--) {
            scratch[yp] = data[y];
            yp++;
        }

        int n = 3 * i / 2 - 1;
        for (int y = n; y >= i; y -= 2) {
            scratch[yp] = data[y - 1];
            yp++;
            scratch[yp] = data[y];
            yp++;
        }

        return scratch;
    }

    public static byte[] rotate270(byte[] data, int w, int h) {
        int yp = 0;
        for (int x = w - 1; x >= 0; x--) {
            for (int y = 0; y < h; y++) {
                scratch[yp] = data[y * w + x];
                yp++;
            }
        }

        // Walks chroma column pairs from the right, reading each top to bottom over h/2 rows of w
        // bytes starting at row h, and copies byte x-1 and then byte x.
        int uvp = w * h;

        for (int x = w - 1; x >= 0; x -= 2) {
            for (int y = h; y < h + h / 2; y++) {
                scratch[uvp] = data[y * w + x - 1];
                uvp++;
                scratch[uvp] = data[y * w + x];
                uvp++;
            }
        }
        return scratch;
    }

    public static byte[] rotate90(byte[] data, int w, int h) {
        int yp = 0;
        // in format is rotated clockwise 90°
        for (int x = 0; x < w; x++) {
            for (int y = h - 1; y >= 0; y--) {
                // in is w, out is h
                scratch[yp] = data[y * w + x];
                yp++;
            }
        }

        // Fills chroma backward from the last byte, with the rightmost column's pairs read top to
        // bottom; this places columns left to right and rows bottom to top. For w=h=4,
        // data[18..19] lands at 22..23 and data[22..23] at 20..21.
        int n = 3 * w * h / 2 - 1;
        for (int x = w - 1; x > 0; x -= 2) {
            int y = w * h + x;
            for (int i = 0; i < h / 2; i++) {
                scratch[n] = data[y];
                n--;
                scratch[n] = data[y - 1];
                n--;
                y = y + w;
            }
        }
        return scratch;
    }

    /**
     * Splits the pairs into two planes: odd bytes fill the plane at w*h, and even bytes fill the
     * plane a quarter plane later.
     */
    public static byte[] toPlanar(byte[] qdata, int w, int h) {
        int i = w * h;
        int qi = i / 4;

        System.arraycopy(qdata, 0, altBuffer, 0, i);
        for (int j = 0; j < qi; j++) {
            altBuffer[i + j] = qdata[i + j * 2 + 1];        // copy cb
            altBuffer[i + qi + j] = qdata[i + j * 2];        // copy cr
        }
        return altBuffer;
    }


    /**
     * Swaps the two bytes of every pair, switching between VU and UV order, while Y is copied
     * unchanged.
     */
    public static byte[] swapUv(byte[] qdata, int w, int h) {
        int i = w * h;
        int qi = i / 4;

        System.arraycopy(qdata, 0, altBuffer, 0, i);
        for (int j = 0; j < qi; j++) {
            altBuffer[i + j * 2] = qdata[i + j * 2 + 1];        // cb
            altBuffer[i + j * 2 + 1] = qdata[i + j * 2];        // cr
        }
        return altBuffer;
    }

}
