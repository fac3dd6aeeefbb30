package com.valterel.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class LocaleHelper {
    private static final String PREFS = "user_info";
    private static final String KEY   = "app_lang";
    private static final String KEY_FONT = "app_font_scale";

    private LocaleHelper() {}

    /**
     * Index 1 (1.00) is Normal, which fontIndex falls back to.
     */
    public static final float[] FONT_SCALES = {
            0.85f, 1.00f, 1.15f, 1.30f
    };

    // Indexed together; index 0 = "" (follow system).
    public static final String[] TAGS = {
            "", "ar", "en", "fr", "tr", "ckb", "es", "de"
    };
    /**
     * Index 0 is null, so callers supply their own label for the follow-system entry.
     */
    public static final String[] NAMES = {
            null, "العربية", "English", "Français",
            "Türkçe", "کوردی (سۆرانی)", "Español", "Deutsch"
    };

    public static String get(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    public static void set(Context ctx, String tag) {
        // commit() writes synchronously, so a context wrapped right after sees the new tag. A null
        // tag is stored as "" (follow system).
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, tag == null ? "" : tag).commit();
    }

    /** Stored font scale, or 1.0f (Normal) if never set. */
    public static float fontScale(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getFloat(KEY_FONT, 1.0f);
    }

    public static void setFontScale(Context ctx, float scale) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putFloat(KEY_FONT, scale).commit();
    }

    /** Index of the current font size in {@link #FONT_SCALES} (defaults to Normal). */
    public static int fontIndex(Context ctx) {
        float s = fontScale(ctx);
        for (int i = 0; i < FONT_SCALES.length; i++) {
            // Scales are matched within 0.01. A stored value not in the table, such as 1.2, maps
            // to Normal.
            if (Math.abs(FONT_SCALES[i] - s) < 0.01f) return i;
        }
        return 1;
    }

    /** Context with the chosen locale + font scale applied (no cap). */
    public static Context wrap(Context ctx) {
        return wrap(ctx, Float.MAX_VALUE);
    }

    /** Like {@link #wrap(Context)} but the font scale is capped at
     *  {@code FONT_SCALES[2]}. The locale is always applied. */
    public static Context wrapDashboard(Context ctx) {
        return wrap(ctx, FONT_SCALES[2]);
    }

    private static Context wrap(Context ctx, float maxScale) {
        String tag = get(ctx);
        // The default locale of the whole process (every format) follows the chosen language, or
        // the device's own when none is chosen.
        Locale.setDefault(tag.isEmpty() ? ctx.getResources().getConfiguration().getLocales().get(0)
                : Locale.forLanguageTag(tag));
        // On the dashboard a stored 1.30 is capped to 1.15.
        float   fs = Math.min(fontScale(ctx), maxScale);
        boolean normalFont = Math.abs(fs - 1.0f) < 0.01f;
        // Nothing to apply, so the original context is returned unchanged.
        if (tag.isEmpty() && normalFont) return ctx;
        Configuration cfg = new Configuration(ctx.getResources().getConfiguration());
        if (!tag.isEmpty()) {
            Locale locale = Locale.forLanguageTag(tag);
            cfg.setLocale(locale);
            cfg.setLayoutDirection(locale);
        }
        // Multiplies the system font setting rather than replacing it. For example, a system scale
        // of 1.1 with a stored 1.30 gives 1.43.
        if (!normalFont) cfg.fontScale *= fs;
        return ctx.createConfigurationContext(cfg);
    }

    /** Index of the current locale in {@link #TAGS} (0 = system). */
    public static int currentIndex(Context ctx) {
        String cur = get(ctx);
        for (int i = 0; i < TAGS.length; i++) {
            // An unknown stored tag maps to 0 (system).
            if (TAGS[i].equals(cur)) return i;
        }
        return 0;
    }

    public static boolean isRtl(Context ctx) {
        return ctx.getResources().getConfiguration().getLayoutDirection()
                == android.util.LayoutDirection.RTL;
    }
}
