/*
 * String checks and conversions used across the SDK. translateStr signs a request with an MD5 of
 * app id, text, salt and secret, calls the configured translation server and joins the translated
 * lines of its JSON reply.
 */
package com.bririrex.app.sdk.utils;

import com.bririrex.app.sdk.config.ApiKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True for a non-empty string of ASCII digits only. */
    public static boolean isNumbers(String s) {
        // No sign or decimal point is accepted, so "-1" and "1.5" give false.
        if (isEmpty(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** True when every character is printable ASCII. */
    public static boolean isAscallChars(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Tabs and newlines fail; an empty string passes because the loop never runs.
            if (c < 0x20 || c > 0x7e) return false;
        }
        return true;
    }

    public static boolean isNetworkUrl(String url) {
        if (url == null) return false;
        String u = url.toLowerCase(Locale.US);
        // Only the http, https and rtsp schemes count, in any case.
        return u.startsWith("http://") || u.startsWith("https://") || u.startsWith("rtsp://");
    }

    public static String md5hash(String s) {
        // Null is hashed as the empty string, so md5hash(null) equals md5hash("").
        return MD5Utils.Md5(s == null ? "" : s);
    }

    public static String getRandomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random r = new Random();
        StringBuilder sb = new StringBuilder(length);
        // Each character is drawn from 62 letters and digits; length 0 gives "".
        for (int i = 0; i < length; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }

    /** One decimal place. */
    public static String getOnePointNum(double v) {
        // Locale.US keeps '.' as the separator on every device; 3.14159 gives "3.1".
        return String.format(Locale.US, "%.1f", v);
    }

    /** Strips the quotes that WifiInfo puts around an SSID. */
    public static String removeDoubleQue(String s) {
        // The length check leaves a lone quote character unchanged.
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** "" for null or the text "null". */
    public static String removeNull(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }

    /** At most maxLen characters, with "..." when cut. */
    public static String stringFilter(String s, int maxLen) {
        if (s == null) return "";
        // A cut result is maxLen + 3 characters long; "abcdef" with 4 gives "abcd...".
        return s.length() <= maxLen ? s : s.substring(0, maxLen) + "...";
    }

    /**
     * Translates text through the translation server in ApiKeys (signed with its app id and
     * secret); null on any failure.
     */
    public static String translateStr(String src, String from, String to) {
        // Without an app id it returns null before any network call.
        if (isEmpty(src) || isEmpty(ApiKeys.baiduTransAppId)) return null;
        try {
            String salt = String.valueOf(System.currentTimeMillis());
            // The salt is the current time in ms; the signature hashes appid, text, salt and
            // secret concatenated in that order.
            String sign = md5hash(ApiKeys.baiduTransAppId + src + salt + ApiKeys.baiduTransSecret);
            // Only the text is URL-encoded; from and to go into the query as given.
            String url = ApiKeys.translateServer + "?q=" + URLEncoder.encode(src, "UTF-8") + "&from=" + from + "&to=" + to
                    + "&appid=" + ApiKeys.baiduTransAppId + "&salt=" + salt + "&sign=" + sign;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            }
            // A reply without trans_result gives null; otherwise each entry's dst joins with
            // newlines, so two entries give "a\nb".
            JSONArray arr = new JSONObject(bo.toString("UTF-8")).optJSONArray("trans_result");
            if (arr == null) return null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                if (i > 0) sb.append('\n');
                sb.append(arr.getJSONObject(i).optString("dst"));
            }
            return sb.toString();
        } catch (Exception e) {
            VLog.e("StringUtils", "translate failed", e);
            return null;
        }
    }
}
