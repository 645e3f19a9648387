/*
 * Rotates planar 4:2:0 frames (Y followed by two quarter-size chroma planes), and either swaps the
 * two chroma planes or interleaves them into pairs. Rotations write into scratch and layout
 * changes into altBuffer, both created by allocateBuffers, so each result stays valid only until
 * the next call that uses the same buffer.
 */
package app.yuv;

import android.util.Log;

public class YuvRotator {
    private static byte[] scratch;
    private static byte[] altBuffer;

    public static void allocateBuffers(int size) {
        scratch = new byte[size];
        altBuffer = new byte[size];
    }

    // upside down
    public static byte[] rotate180(byte[] data, int w, int h) {
        // Reverses Y, then the first chroma plane, then everything from w*h*5/4 to the end of
        // data, each into the next free scratch position.
        int k = 0;
        for (int y = w * h - 1; y >= 0; y--, k++)
            scratch[k] = data[y];

        for (int y = w * h + w * h / 4 - 1, end = w * h; y >= end; y--, k++)
            scratch[k] = data[y];

        for(int y = data.length - 1, end = w * h + w * h/4; y >= end; y--, k++)
            scratch[k] = data[y];

        return scratch;
    }


    public static byte[] rotate270(byte[] data, int w, int h) {
        int k = 0;
        for (int x = w - 1; x >= 0; x--)
            for (int y = 0; y < h; y++, k++)
                scratch[k] = data[y * w + x];

        // Chroma is read as rows of w bytes, each holding two half-width chroma rows, so
        // colorHeight is h/4. Each step writes the byte at column w/2-1-x from both halves into
        // two adjacent output bytes, for U at k and for V a quarter plane later. With w=8, h=4,
        // the first step reads U bytes 35 and 39.
        int size = h * w;
        int colorSize = size / 4;
        int colorHeight = colorSize / w;
        for (int x = 0; x < w / 2; x++) {
            for (int y = 0; y < colorHeight; y++) {
                int row = w * y;
                int vp = colorSize + size + row - x;
                scratch[k + colorSize] = data[vp + w / 2 - 1];
                scratch[k + colorSize + 1] = data[vp + w - 1];
                int up = row + size - x;
                scratch[k] = data[up + w / 2 - 1];
                scratch[k + 1] = data[up + w - 1];
                k += 2;
            }
        }

        return scratch;
    }


    public static byte[] rotate90(byte[] data, int w, int h) {
        int k = 0;
        // in format is rotated clockwise 90°
        for (int x = 0; x < w; x++)
            for (int y = h - 1; y >= 0; y--, k++)
                // in is w, out is h
                scratch[k] = data[y * w + x];

        // Mirror image of rotate270: columns advance from x=0 and rows run bottom to top, so the
        // lower half-row (offset w/2) is taken before the upper one.
        int size = w * h;
        int colorSize = size / 4;
        int colorHeight = colorSize / w;
        for (int x = 0; x < w / 2; x++) {
            for (int y = colorHeight - 1; y >= 0; y--) {
                int row = w * y;
                int vp = colorSize + size + row + x;
                scratch[k + colorSize] = data[vp + w / 2];
                scratch[k + colorSize + 1] = data[vp];
                int up = row + size + x;
                scratch[k] = data[up + w / 2];
                scratch[k + 1] = data[up];
                k += 2;
            }
        }
        // Logs the dimensions on every call, with an empty tag.
        Log.v("", String.format("rotating 90; w=%d h=%d; colorSize=%d colorHeight=%d; size=%d", w, h, colorSize, colorHeight, size));
        return scratch;
    }

    /**
     * Copies Y and exchanges the chroma planes; for w=h=4, bytes 20-23 move to 16-19 and bytes
     * 16-19 move to 20-23.
     */
    public static byte[] swapPlanes(byte[] qdata, int w, int h) {
        int i = w * h;
        int qi = i / 4;
        System.arraycopy(qdata, 0, altBuffer, 0, i);
        System.arraycopy(qdata, i + qi, altBuffer, i, qi);
        System.arraycopy(qdata, i, altBuffer, i + qi, qi);
        return altBuffer;
    }




    /**
     * Interleaves two chroma planes into pairs, taking each pair's first byte from the second
     * plane and its second byte from the first.
     */
    public static byte[] toPlanar(byte[] qdata, int w, int h) {
        int i = w * h;
        int qi = i / 4;

        System.arraycopy(qdata, 0, altBuffer, 0, i);
        for (int k = 0; k < qi; k++) {
            altBuffer[i + 2 * k] = qdata[i + k + qi];
            altBuffer[i + 2 * k + 1] = qdata[i + k];
        }
        return altBuffer;
    }
}
