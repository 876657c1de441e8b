package com.bririrex.app.sdk.bz.resmgr.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;

/**
 * A downloaded action-bar theme: its name, colour and background image. load() reads the theme
 * the user last picked (none by default: then the app's own colours are used).
 */
public class ActionBarTheme {
    public boolean enabled;
    public String themeName;
    public String themeColor;
    public Drawable background;

    public void load() {
        themeName = (String) PrefsStore.get("actionbar_theme_name_tagstring", "");
        themeColor = (String) PrefsStore.get("actionbar_theme_color_tagstring", "");
        enabled = !StringUtils.isEmpty(themeName);
    }

    public String getThemeName() { return themeName; }

    public boolean isValid() { return enabled && !StringUtils.isEmpty(themeName); }

    /** "#rrggbb" or a colour name; 0 when it can't be read. */
    public int parseColor(String color) {
        try {
            return Color.parseColor(color.startsWith("#") || !color.matches("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?") ? color : "#" + color);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The image file scaled to width x height dp, or null when it is missing. */
    public Drawable loadDrawable(Context context, String path, int widthDp, int heightDp) {
        if (path == null || !new File(path).isFile()) return null;
        Bitmap b = BitmapFactory.decodeFile(path);
        if (b == null) return null;
        float d = context.getResources().getDisplayMetrics().density;
        Bitmap s = Bitmap.createScaledBitmap(b, Math.max(1, (int) (widthDp * d)), Math.max(1, (int) (heightDp * d)), true);
        return new BitmapDrawable(context.getResources(), s);
    }
}
