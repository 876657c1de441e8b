package com.bririrex.app.sdk.core.common;

import com.bririrex.app.sdk.SdkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The language choice of the settings: names of the offered languages, picking one by name. */
public class LocaleHelper {
    public static List<String> getLanguageNames() {
        List<String> l = new ArrayList<String>();
        for (Locale loc : MessageCenter.LANGUAGES) l.add(loc.getDisplayName(loc));
        return l;
    }

    /** The names as a Russian speaker reads them. */
    public static List<String> getLanguageNamesRu() {
        List<String> l = new ArrayList<String>();
        Locale ru = new Locale("ru", "RU");
        for (Locale loc : MessageCenter.LANGUAGES) l.add(loc.getDisplayName(ru));
        return l;
    }

    public static String getSelectedLanguageName() {
        Locale cur = SdkManager.getInstance().settings.getLanguage();
        return cur.getDisplayName(cur);
    }

    public static String getLanguageCode() { return SdkManager.getInstance().settings.getLanguage().toString(); }

    /** Picks the language with that name; false when there is none. */
    public static boolean setLanguage(String name) {
        for (Locale loc : MessageCenter.LANGUAGES) {
            if (loc.getDisplayName(loc).equals(name) || loc.getDisplayName(new Locale("ru", "RU")).equals(name)) {
                SdkManager.getInstance().settings.setLanguage(loc);
                return true;
            }
        }
        return false;
    }
}
