package p8;

import java.util.Map;

import l7.g_2;
import l7.v_2;
import l7.w_2;

import s8.c_2;
import s8.f_2;

/**
 * This object renders a QR Code as a BitMatrix.
 */
public final class b_2 implements v_2 {

    /**
     * Default quiet zone in modules, used unless a MARGIN hint is given.
     */
    public static final int a = 4;

    // Note that the input matrix uses 0 == white, 1 == black.

    public static t7.b_2 c(f_2 code, int width, int height, int quietZone) {
        s8.b_2 input = code.c();
        // A code without a matrix cannot be rendered.
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.e();
        int inputHeight = input.d();
        // The quiet zone counts on both sides: 21 modules with zone 4 gives 29.
        int qrWidth = inputWidth + (quietZone << 1);
        int qrHeight = inputHeight + (quietZone << 1);
        // The output is never smaller than code plus quiet zone, so a requested 0x0 yields the
        // minimum size and multiple is at least 1.
        int outputWidth = Math.max(width, qrWidth);
        int outputHeight = Math.max(height, qrHeight);

        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        // Padding includes both the quiet zone and the extra white pixels to accommodate the requested
        // dimensions. For example, if input is 25x25 the QR will be 33x33 including the quiet zone.
        // If the requested size is 200x160, the multiple will be 4, for a QR of 132x132. These will
        // handle all the padding from 100x100 (the actual QR) up to 200x160.
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

        t7.b_2 output = new t7.b_2(outputWidth, outputHeight);

        // Only modules equal to 1 are drawn, each as a multiple by multiple block; padding pixels
        // are not written.
        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                if (input.b(inputX, inputY) == 1) {
                    output.t(outputX, outputY, multiple, multiple);
                }
            }
        }

        return output;
    }

    @Override
    public t7.b_2 a(String contents, l7.a_2 format, int width, int height) throws w_2 {
        return b(contents, format, width, height, null);
    }

    @Override
    public t7.b_2 b(String contents, l7.a_2 format, int width, int height,
                    Map<g_2, ?> hints) throws w_2 {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format != l7.a_2.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }
        // Zero is accepted and means the minimum size.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
                    "Requested dimensions are too small: " + width + 'x' + height);
        }
        q8.f_2 errorCorrectionLevel = q8.f_2.L;
        int quietZone = a;
        if (hints != null) {
            if (hints.containsKey(g_2.ERROR_CORRECTION)) {
                errorCorrectionLevel = q8.f_2.valueOf(hints.get(g_2.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(g_2.MARGIN)) {
                // A non-numeric MARGIN throws NumberFormatException from parseInt.
                quietZone = Integer.parseInt(hints.get(g_2.MARGIN).toString());
            }
        }
        f_2 code = c_2.p(contents, errorCorrectionLevel, hints);
        return c(code, width, height, quietZone);
    }
}
