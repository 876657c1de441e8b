/*
 * Sends a language code as the lag parameter of a LANGUAGE PUT and reads the reply's code back
 * into the same field. Codes are strings, not numbers, and pass through unchecked, so the caller
 * picks one of the LANGUAGE_ constants with setLanguage before getParams.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 语言 命令
 */
public class LanguageCmd extends BaseCmd {
    /**
     * The twenty-two codes are the decimal strings 1 to 22; nothing here compares against them, so
     * they are only a named set for callers.
     */
    public static final String LANGUAGE_1 = "1";
    public static final String LANGUAGE_2 = "2";
    public static final String LANGUAGE_3 = "3";
    public static final String LANGUAGE_4 = "4";
    public static final String LANGUAGE_5 = "5";
    public static final String LANGUAGE_6 = "6";
    public static final String LANGUAGE_7 = "7";
    public static final String LANGUAGE_8 = "8";
    public static final String LANGUAGE_9 = "9";
    public static final String LANGUAGE_10 = "10";
    public static final String LANGUAGE_11 = "11";
    public static final String LANGUAGE_12 = "12";
    public static final String LANGUAGE_13 = "13";
    public static final String LANGUAGE_14 = "14";
    public static final String LANGUAGE_15 = "15";
    public static final String LANGUAGE_16 = "16";
    public static final String LANGUAGE_17 = "17";
    public static final String LANGUAGE_18 = "18";
    public static final String LANGUAGE_19 = "19";
    public static final String LANGUAGE_20 = "20";
    public static final String LANGUAGE_21 = "21";
    public static final String LANGUAGE_22 = "22";

    public String language;

    public LanguageCmd() {
        super("LANGUAGE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        // The field is put as it stands, so a language never set puts a null value under lag.
        params.put("lag", language);
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A reply without lag leaves language as an empty string rather than null.
        language = response.optString("lag");
        return 0;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
