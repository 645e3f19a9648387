/*
 * Converts ARGB pixels into NV21, and crops, reorders and rotates YUV 4:2:0 frames held in byte
 * arrays. A frame is either semi-planar (a full Y plane followed by interleaved chroma pairs) or
 * planar (the Y plane followed by two quarter-size chroma planes). Cropping is done here directly.
 * Layout changes and rotations are handed to YuvTransform, which works on interleaved chroma, and
 * YuvRotator, which works on separate chroma planes. Both helpers write into static buffers, so
 * allocateBuffers must run first, and each returned array is overwritten by the next helper call
 * that uses the same buffer.
 */
package app.yuv;

import android.media.MediaCodecInfo;

import codec.ColorFormat;

public class YuvConverter {
    /**
     * Writes each pixel's Y into the first w*h bytes and, for each 2x2 block, one V then one U
     * byte into the interleaved region after it, giving a w*h*3/2 array; the alpha bits are masked
     * off and ignored.
     */
    public static byte[] argbToNv21(int[] argb, int w, int h) {
        int size = w * h;
        byte[] yuv = new byte[size * 3 / 2];

        int y_index = 0;
        int uv_index = size;

        int y, cb, cr;

        int index = 0;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int r = (argb[index] & 0xff0000) >> 16;
                int g = (argb[index] & 0xff00) >> 8;
                int b = (argb[index] & 0xff) >> 0;

                // well known RGB to YUV algorithm
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                // For pure white (255,255,255) Y = ((220*255+128)>>8)+16 = 235, while both chroma
                // sums are 0, so Cb and Cr come out at the neutral 128.
                cb = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                cr = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.
                // ---Y---
                yuv[y_index++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));

                // ---UV---
                // Cr & Cb information (sampled together. 1 V, 1U for every 4 Y)
                if (j % 2 == 0 && index % 2 == 0) {
                    // Only even rows and even pixel indices emit a pair; with an even width the
                    // running index has the same parity as the column, so each 2x2 block adds one
                    // V byte followed by one U byte, which is NV21's order.
                    yuv[uv_index++] = (byte) ((cr < 0) ? 0 : ((cr > 255) ? 255 : cr));
                    yuv[uv_index++] = (byte) ((cb < 0) ? 0 : ((cb > 255) ? 255 : cb));
                }
                // index is never reset per row, so it tracks the position in argb as j*w+i.
                index++;
            }
        }
        return yuv;
    }

    /**
     * Cuts an out_w x out_h window from a 4:2:0 frame. start_y picks the vertical place (0 top, 2
     * bottom, anything else centered) and start_x the horizontal one (1 centered, 2 left edge,
     * anything else right edge). out is reused when it holds at least out_w*out_h*1.5 bytes,
     * otherwise a new array is made.
     */
    public static byte[] crop(int format, byte[] in, byte[] out, int in_w, int in_h, int out_w, int out_h, int start_x, int start_y) {
        // Equal widths make every cropped row contiguous in the input, so the plane-wide block
        // copies in cropCopy are enough.
        if (in_w == out_w) return cropCopy(format, in, out, in_w, in_h, out_w, out_h, start_x, start_y);
        if (in == null) return null;

        if (in_w == out_w && in_h == out_h) {
            return in;
        }

        int out_size = out_w * out_h;
        int out_alloc = (int) (out_size * 1.5);
        if (out != null && out.length < out_alloc) out = null;
        if (out == null) out = new byte[out_alloc];

        int offset = 0;
        int offset_out = 0;

        int w = 0;
        int h = 0;

        switch (format) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                // h and w become the rows and columns skipped; cropping 640x480 to 320x240 with
                // start_y 1 and start_x 1 gives h = 120, w = 160 and a Y start of 120*640+160 =
                // 76960.
                h = in_h - out_h;
                if (start_y == 0) h = 0;
                else if (start_y != 2) h /= 2;

                w = in_w - out_w;
                if (start_x == 1) w /= 2;
                else if (start_x == 2) w = 0;

                offset = 0;
                if (h > 0) offset += (h * in_w);
                if (w > 0) offset += w;

                // copy Y
                for (int y = 0; y < out_h; y++) {
                    // Each output row takes out_w bytes while the source moves on by a full in_w
                    // stride.
                    System.arraycopy(
                            in, offset,
                            out, offset_out,
                            out_w);
                    offset += in_w;
                    offset_out += out_w;
                }
                // copy CbCr
                offset = in_w * in_h;
                // Chroma has half as many rows, but each is still in_w bytes wide because it holds
                // in_w/2 interleaved pairs, so only h/2 rows are skipped while w is added
                // unchanged. In the example, copying starts at 307200+60*640+160, and offset_out
                // carries on from the end of Y, so chroma lands at out_w*out_h.
                if (h > 0) offset += h / 2 * in_w;
                if (w > 0) offset += w;

                for (int y = 0; y < out_h / 2; y++) {
                    System.arraycopy(
                            in, offset,
                            out, offset_out,
                            out_w);
                    offset += in_w;
                    offset_out += out_w;
                }
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                h = in_h - out_h;
                if (start_y == 0) h = 0;
                else if (start_y != 2) h /= 2;
                // Rounds the skipped rows down to a multiple of 4 (122 becomes 120), which keeps
                // h/2, the chroma rows skipped, even.
                if (h > 0) h = (h / 4) * 4;   // alignment to 4
                w = in_w - out_w;
                if (start_x == 1) w /= 2;
                else if (start_x == 2) w = 0;

                offset = 0;
                if (h > 0) offset += (h * in_w);
                if (w > 0) offset += w;

                // copy Y
                for (int y = 0; y < out_h; y++) {
                    System.arraycopy(in, offset, out, offset_out, out_w);
                    offset += in_w;
                    offset_out += out_w;
                }

                // copy U
                offset = in_w * in_h;
                // The U plane starts at in_w*in_h with rows of in_w/2 bytes, so the window shifts
                // by h/2 such rows and by w/2 bytes; it is written to out at out_w*out_h.
                if (h > 0) offset += h / 2 * (in_w / 2);
                if (w > 0) offset += w / 2;

                int out_offset = out_w * out_h;
                for (int y = 0; y < out_h / 2; y++) {
                    System.arraycopy(in, offset, out, out_offset, out_w / 2);
                    offset += in_w / 2;
                    out_offset += out_w / 2;
                }

                // copy V
                offset = in_w * in_h + in_w * in_h / 4;
                if (h > 0) offset += h / 2 * (in_w / 2);
                if (w > 0) offset += w / 2;

                // V follows U a quarter plane later in both arrays: at in_w*in_h*5/4 in the input
                // and at out_w*out_h*5/4 in the output.
                out_offset = out_w * out_h + out_w * out_h / 4;
                for (int y = 0; y < out_h / 2; y++) {
                    System.arraycopy(in, offset, out, out_offset, out_w / 2);
                    offset += in_w / 2;
                    out_offset += out_w / 2;
                }
                break;
            // Formats outside these two groups return null, even though out may already have been
            // allocated.
            default:
                return null;
        }
        return out;
    }

    /**
     * Rearranges an interleaved-chroma frame into YuvTransform's altBuffer. YUV420PLANAR splits
     * the pairs into two planes, putting each pair's second byte into the first plane, and
     * YUV420SEMIPLANAR swaps the bytes of every pair. For NV21 input this gives U-then-V planes or
     * NV12; any other target returns null.
     */
    public static byte[] convertLayout(byte[] data, int w, int h, ColorFormat result) {
        switch (result) {
            case YUV420PLANAR:
                return YuvTransform.toPlanar(data, w, h);
            case YUV420SEMIPLANAR:  // same as NV12
                return YuvTransform.swapUv(data, w, h);
        }
        return null;
    }

    /**
     * Counterpart for planar input, via YuvRotator: YUV420PLANAR exchanges the two chroma planes,
     * and YUV420SEMIPLANAR interleaves them with the second plane's byte first in each pair; other
     * targets return null.
     */
    public static byte[] reorderLayout(byte[] data, int w, int h, ColorFormat result) {
        switch (result) {
            case YUV420PLANAR:
                return YuvRotator.swapPlanes(data, w, h);
            case YUV420SEMIPLANAR:  // same as NV12
                return YuvRotator.toPlanar(data, w, h);
        }
        return null;
    }

    /**
     * Uses the same window rules and output-buffer reuse as crop, but moves each plane with a
     * single arraycopy, which treats rows as contiguous. crop calls it only when in_w equals
     * out_w; then w is 0 and every w adjustment drops out. When the sizes already match, in itself
     * is returned and out is left untouched.
     */
    public static byte[] cropCopy(int format, byte[] in, byte[] out, int in_w, int in_h, int out_w, int out_h, int start_x, int start_y) {
        if (in == null) return null;

        if (in_w == out_w && in_h == out_h) {
            return in;
        }

        int out_size = out_w * out_h;
        int out_alloc = (int) (out_size * 1.5);
        if (out != null && out.length < out_alloc) out = null;
        if (out == null) out = new byte[out_alloc];


        int offset = 0;
        int offset_out = 0;

        int w = 0;
        int h = 0;

        switch (format) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                h = in_h - out_h;
                if (start_y == 0) h = 0;
                else if (start_y != 2) h /= 2;

                w = in_w - out_w;
                if (start_x == 1) w /= 2;
                else if (start_x == 2) w = 0;

                offset = 0;
                if (h > 0) offset += (h * in_w);
                if (w > 0) offset += w;

                // copy Y
                System.arraycopy(in, offset, out, offset_out, out_size);
                // Chroma is one block of out_h/2 rows of out_w bytes; it skips h/2 input rows and
                // is written right after the out_w*out_h Y bytes.
                offset = in_w * in_h;
                if (h > 0) offset += in_w * (h / 2);
                if (w > 0) offset += w;
                System.arraycopy(in, offset, out, out_size, out_w * (out_h / 2));
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                h = in_h - out_h;
                if (start_y == 0) h = 0;
                else if (start_y != 2) h /= 2;
                if (h > 0) h = (h / 4) * 4;   // alignment to 4
                w = in_w - out_w;
                if (start_x == 1) w /= 2;
                else if (start_x == 2) w = 0;

                offset = 0;
                if (h > 0) offset += (h * in_w);
                if (w > 0) offset += w;

                // copy Y
                System.arraycopy(in, offset, out, offset_out, in_w * out_h);

                // copy U (Cb)
                offset = in_w * in_h;
                if (h > 0) offset += h / 2 * (in_w / 2);
                if (w > 0) offset += w / 4;
                int out_offset = out_w * out_h;
                System.arraycopy(in, offset, out, out_offset, out_w / 2 * (out_h / 2));

                // copy V (Cr)
                offset = in_w * in_h + in_w * in_h / 4;
                if (h > 0) offset += h / 2 * (in_w / 2);
                if (w > 0) offset += w / 4;

                out_offset = out_w * out_h + out_w * out_h / 4;
                System.arraycopy(in, offset, out, out_offset, in_w / 2 * (out_h / 2));
                break;
            default:
                return null;
        }
        return out;
    }

    /**
     * Must run before any rotation or layout change, because both helpers keep their results in
     * static arrays that are null until then; size has to cover a whole frame of w*h*3/2 bytes.
     */
    public static void allocateBuffers(int size) {
        YuvTransform.allocateBuffers(size);
        YuvRotator.allocateBuffers(size);
    }


    /**
     * Rotates a semi-planar frame clockwise by 90, 180 or 270 degrees through YuvTransform. An
     * angle of 0 returns data itself and any other angle returns null. The result lives in
     * YuvTransform's scratch buffer, and for 90 and 270 its width and height are swapped.
     */
    public static byte[] rotateFrame(byte[] data, int colorWidth, int colorHeight, int degree) {
        switch (degree) {
            case 0:
                break;
            case 90:
                data = YuvTransform.rotate90(data, colorWidth, colorHeight);
                break;
            case 180:
                data = YuvTransform.rotate180(data, colorWidth, colorHeight);
                break;
            case 270:
                data = YuvTransform.rotate270(data, colorWidth, colorHeight);
                break;
            default:
                return null;
        }
        return data;
    }


    /**
     * Same angle handling for planar frames, using YuvRotator.
     */
    public static byte[] rotateFrameAlt(byte[] data, int colorWidth, int colorHeight, int degree) {
        switch (degree) {
            case 0:
                break;
            case 90:
                data = YuvRotator.rotate90(data, colorWidth, colorHeight);
                break;
            case 180:
                data = YuvRotator.rotate180(data, colorWidth, colorHeight);
                break;
            case 270:
                data = YuvRotator.rotate270(data, colorWidth, colorHeight);
                break;
            default:
                return null;
        }
        return data;
    }

}
