package p8;

import java.util.List;
import java.util.Map;

import l7.c_2;
import l7.d_2;
import l7.h_2;
import l7.m_2;
import l7.p_2;
import l7.r_2;
import l7.s_2;
import l7.t_2;

import q8.e_2;
import q8.i_2;

import t7.g_2;

/**
 * 二维码读取.
 */
public class a_2 implements p_2 {
    /**
     * Shared empty point array returned for pure images, where no corner locations are found.
     */
    public static final t_2[] b = new t_2[0];

    public final e_2 a;

    public a_2() {
        a = new e_2();
    }

    /**
     * Locates and decodes a QR code in an image.
     */
    @Override
    public r_2 b(c_2 image) throws m_2, d_2, h_2 {
        // With null hints the PURE_BARCODE check fails, so this always takes the detector path.
        return d(image, null);
    }

    @Override
    public final r_2 d(c_2 image, Map<l7.e_2, ?> hints)
            throws m_2, d_2, h_2 {
        t7.e_2 decoderResult;
        t_2[] points;
        // Only the presence of the PURE_BARCODE key matters, not its value; the image is then
        // sampled directly with no detector.
        if (hints != null && hints.containsKey(l7.e_2.PURE_BARCODE)) {
            t7.b_2 bits = e(image.b());
            decoderResult = a.d(bits, hints);
            points = b;
        } else {
            g_2 detectorResult = new r8.c_2(image.b()).f(hints);
            decoderResult = a.d(detectorResult.a(), hints);
            points = detectorResult.b();
        }

        // Hand the points to the decoder's metadata so it can correct them for a mirrored code.
        if (decoderResult.f() instanceof i_2) {
            ((i_2) decoderResult.f()).a(points);
        }

        r_2 result = new r_2(decoderResult.j(), decoderResult.g(),
                points, l7.a_2.QR_CODE);
        List<byte[]> byteSegments = decoderResult.a();
        if (byteSegments != null) {
            result.j(s_2.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.b();
        if (ecLevel != null) {
            result.j(s_2.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        // Both structured-append entries are added together or not at all.
        if (decoderResult.k()) {
            result.j(s_2.STRUCTURED_APPEND_SEQUENCE,
                    decoderResult.i());
            result.j(s_2.STRUCTURED_APPEND_PARITY,
                    decoderResult.h());
        }
        return result;
    }

    @Override
    public void reset() {
        // do nothing
    }

    /**
     * This method detects a code in a "pure" image -- that is, pure monochrome image
     * which contains only an unrotated, unskewed, image of a code, with some white border
     * around it. This is a specialized method that works exceptionally fast in this special
     * case.
     */
    public static t7.b_2 e(t7.b_2 image) throws m_2 {
        int[] leftTopBlack = image.m();
        int[] rightBottomBlack = image.g();
        // Without both corner points there is no region to sample.
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw m_2.a();
        }

        float moduleSize = g(leftTopBlack, image);

        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];
        if (left >= right || top >= bottom) {
            throw m_2.a();
        }
        if (bottom - top != right - left) {
            // Special case, where bottom-right module wasn't black so we found something else in the last row
            // Assume it's a square, so use height as the width
            right = left + (bottom - top);
            if (right >= image.n()) {
                // Abort if that would not make sense -- off image
                throw m_2.a();
            }
        }

        // Pixel spans are inclusive, hence the +1: a span of 84 pixels at 4.0 pixels per module
        // gives 21 modules.
        int matrixWidth = Math.round((right - left + 1) / moduleSize);
        int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw m_2.a();
        }
        if (matrixHeight != matrixWidth) {
            // Only possibly decode square regions
            throw m_2.a();
        }

        // Push in the "border" by half the module width so that we start
        // sampling in the middle of the module. Just in case the image is a
        // little off, this will help recover.
        int nudge = (int) (moduleSize / 2.0f);
        top += nudge;
        left += nudge;

        // But careful that this does not sample off the edge
        // "right" is the farthest-right valid pixel location -- right+1 is not necessarily
        // This is positive by how much the inner x loop below would be too large
        int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize) - right;
        // For example left 0, right 81, 4.0 px per module: 21 modules, left nudged to 2, then 2 +
        // 80 - 81 = 1, so left moves back to 1 and the last sample lands on 81.
        if (nudgedTooFarRight > 0) {
            if (nudgedTooFarRight > nudge) {
                // Neither way fits; abort
                throw m_2.a();
            }
            left -= nudgedTooFarRight;
        }
        // See logic above
        int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize) - bottom;
        if (nudgedTooFarDown > 0) {
            if (nudgedTooFarDown > nudge) {
                // Neither way fits; abort
                throw m_2.a();
            }
            top -= nudgedTooFarDown;
        }

        // Now just read off the bits
        t7.b_2 bits = new t7.b_2(matrixWidth, matrixHeight);
        for (int y = 0; y < matrixHeight; y++) {
            // Each position is truncated from y * moduleSize rather than accumulated, so rounding
            // error does not build up across rows.
            int iOffset = top + (int) (y * moduleSize);
            for (int x = 0; x < matrixWidth; x++) {
                if (image.e(left + (int) (x * moduleSize), iOffset)) {
                    bits.s(x, y);
                }
            }
        }
        return bits;
    }

    /**
     * Estimates pixels per module from the top-left finder pattern, whose diagonal crosses black,
     * white, three black, white, black modules (1:1:3:1:1). A 28 pixel walk gives 4.0.
     */
    public static float g(int[] leftTopBlack, t7.b_2 image) throws m_2 {
        int height = image.i();
        int width = image.n();

        // Walk diagonally from the top-left corner until the fifth color change.
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        boolean inBlack = true;
        int transitions = 0;
        while (x < width && y < height) {
            if (inBlack != image.e(x, y)) {
                // The fifth change is the first white pixel past the pattern; breaking here keeps
                // x and y on that pixel.
                if (++transitions == 5) {
                    break;
                }
                inBlack = !inBlack;
            }
            x += 1;
            y += 1;
        }
        // Reaching either edge means the pattern never completed.
        if (x == width || y == height) {
            throw m_2.a();
        }
        // The walked distance covers 7 modules.
        return (x - leftTopBlack[0]) / 7.0f;
    }

    public final e_2 f() {
        return a;
    }
}
