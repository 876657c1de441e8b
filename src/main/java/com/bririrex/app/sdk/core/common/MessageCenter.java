package com.bririrex.app.sdk.core.common;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.message.MessageDispatcher;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/** The app-wide messages (65538: the language changed) and the languages the app offers. */
public class MessageCenter extends MessageDispatcher {
    private static final MessageCenter INSTANCE = new MessageCenter();
    public static final Locale[] LANGUAGES = {Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.ENGLISH,
            new Locale("ru", "RU"), Locale.JAPANESE, Locale.KOREAN};

    public static MessageCenter getInstance() { return INSTANCE; }

    public static MessageCenter instance() { return INSTANCE; }

    public void send(int msgId, Object data) { notifyMessage(msgId, data); }

    /** One language to pick. */
    public static class LanguageItem {
        public final Locale locale;
        public final String name;

        public LanguageItem(Locale locale, String name) {
            this.locale = locale;
            this.name = name;
        }

        public String getName() { return name; }

        public Locale getLocale() { return locale; }
    }

    /** The languages, each named in itself (special names from the map by language tag). */
    public static ArrayList<LanguageItem> buildLanguageItems(Map<String, String> specialNames) {
        ArrayList<LanguageItem> l = new ArrayList<LanguageItem>();
        for (Locale loc : LANGUAGES) {
            String n = specialNames != null && specialNames.containsKey(loc.toString()) ? specialNames.get(loc.toString()) : loc.getDisplayName(loc);
            l.add(new LanguageItem(loc, n));
        }
        return l;
    }

    /** The current language as language_COUNTRY. */
    public static String getCurrentLanguage() { return SdkManager.getInstance().settings.getLanguage().toString(); }
}
