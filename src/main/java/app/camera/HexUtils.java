/*
 * Converts between byte arrays, hex text and strings: bytes to spaced uppercase hex, hex back to
 * bytes or to a decoded string, and a string's bytes to unspaced hex. The methods are independent
 * static helpers, and all but hexToBytes read digits from the one uppercase table below.
 */
package app.camera;

import android.text.TextUtils;

import java.util.Locale;

public class HexUtils {
    public static final String HEX_DIGITS_STRING = "0123456789ABCDEF";
    public static final char[] HEX_DIGITS = HEX_DIGITS_STRING.toCharArray();

    /**
     * Each byte yields two digits, from its high and low nibble, plus a space, and trim drops the
     * last space, so {0x0A, 0xFF} with size 2 gives "0A FF"; size must not exceed bytes.length.
     */
    public static String bytesToHex(byte[] bytes, int size) {
        StringBuilder valuableBytes = new StringBuilder();
        for (int i = 0; i < size; i++) {
            valuableBytes.append(HEX_DIGITS[(bytes[i] & 0xFF) >> 4]);
            valuableBytes.append(HEX_DIGITS[bytes[i] & 0x0F]);
            valuableBytes.append(' ');
        }
        return valuableBytes.toString().trim().toUpperCase(Locale.US);
    }

    public static String hexToString(String hexString) {
        char[] hexCharArray = hexString.toCharArray();
        byte[] byteArray = new byte[hexString.length() / 2]; //两个十六进制字符表示一个字节

        for (int i = 0; i < byteArray.length; i++) {
            // Here & binds after +, so the whole pair value is masked to a byte: "41" gives
            // 4*16+1=65, the byte for 'A'.
            byteArray[i] = (byte) (HEX_DIGITS_STRING.indexOf(hexCharArray[2 * i]) * 16 + HEX_DIGITS_STRING.indexOf(hexCharArray[2 * i + 1]) & 0xFF);
        }
        return new String(byteArray);
    }

    /**
     * Returns null for null or empty input; otherwise it expects an even number of hex digits, in
     * either case, and packs each pair into one byte.
     */
    public static byte[] hexToBytes(String hex) {
        if (TextUtils.isEmpty(hex))
            return null;
        String lowerHex = hex.toLowerCase();
        byte[] result = new byte[lowerHex.length() >> 1];
        int index = 0;
        for (int i = 0; i < lowerHex.length(); i++) {
            if (index > lowerHex.length() - 1) {
                return result;
            }
            byte highDit = (byte) (Character.digit(lowerHex.charAt(index), 16) & 0xFF);
            byte lowDit = (byte) (Character.digit(lowerHex.charAt(index + 1), 16) & 0xFF);
            result[i] = (byte) (highDit << 4 | lowDit);
            index += 2;
        }
        return result;
    }

    /**
     * Uses the platform default charset and adds no separators, so "A" becomes "41".
     */
    public static String stringToHex(String s) {
        String str = "";
        char[] hexDs = HEX_DIGITS_STRING.toCharArray();
        StringBuilder stringBuilder = new StringBuilder(str);
        // 根据默认编码 获取字节数组
        byte[] bs = s.getBytes();
        for (int i = 0; i < bs.length; i++) {
            stringBuilder.append(hexDs[(bs[i] & 0xF0) >> 4]);
            stringBuilder.append(hexDs[bs[i] & 0xF]);
        }
        return stringBuilder.toString().trim();
    }
}
