package qrcode.writer;

import java.util.Map;

import l8.c_2;
import l8.g_2;
import l8.h_2;

import util.bits.b_2;

import x8.f_2;

public final class QrCodeWriter implements g_2 {

    @Override
    public b_2 a(String contents, l8.a_2 format, int width, int height, Map<c_2, ?> hints) throws h_2 {

        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != l8.a_2.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // Zero is accepted; the output is then enlarged to the natural symbol size including the
        // quiet zone.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }

        // Defaults apply when no hint is given: error correction L and a four-module quiet zone on
        // each side.
        w8.a_2 errorCorrectionLevel = w8.a_2.L;
        int quietZone = 4;
        
        if (hints != null) {
            if (hints.containsKey(c_2.ERROR_CORRECTION)) {
                // Hint values are read through toString(), so either an enum or its name works; an
                // unknown name throws from valueOf.
                errorCorrectionLevel = w8.a_2.valueOf(hints.get(c_2.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(c_2.MARGIN)) {
                quietZone = Integer.parseInt(hints.get(c_2.MARGIN).toString());
            }
        }

        f_2 code = x8.c_2.n(contents, errorCorrectionLevel, hints);
        return renderResult(code, width, height, quietZone);
    }

    private static b_2 renderResult(f_2 code, int width, int height, int quietZone) {
        x8.b_2 input = code.a();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.e();
        int inputHeight = input.d();
        int qrWidth = inputWidth + (quietZone << 1);
        int qrHeight = inputHeight + (quietZone << 1);
        int outputWidth = Math.max(width, qrWidth);
        int outputHeight = Math.max(height, qrHeight);

        // One integer scale for both axes keeps modules square; any leftover space becomes padding
        // rather than stretching.
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        // Padding includes both the quiet zone and the extra white pixels to accommodate the requested
        // dimensions. For example, if input is 25x25 the QR will be 33x33 including the quiet zone.
        // If the requested size is 200x160, the multiple will be 4, for a QR of 132x132. These will
        // handle all the padding from 100x100 (the actual QR) up to 200x160.
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

        b_2 output = new b_2(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                if (input.b(inputX, inputY) == 1) {
                    // Each dark module fills a multiple-by-multiple block, so a scale of 4 turns
                    // one module into 16 pixels.
                    output.k(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }

}
