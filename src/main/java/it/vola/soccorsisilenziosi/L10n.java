/*
 * Picks the interface language and serves translated phrases from JSON packs in the l10n asset
 * folder. The phrases in the code are Italian, so Italian needs no pack and gets a catalog built
 * from an empty map. The language comes from the saved preference or, if none is saved, the
 * phone's first system locale. If no pack is installed for it, English is used when present and
 * Italian otherwise. The installed set and each loaded catalog are cached for the life of the
 * process, and changing the choice saves it and recreates the activity.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class L10n {
    private L10n() {}

    /**
     * Preference key for the chosen code; an empty or absent value means follow the phone
     * language.
     */
    private static final String KEY = "uiLanguage";
    /**
     * Parallel to NAMES: index i in one matches index i in the other, so both must keep the same
     * length and order, which is also the order of the picker rows.
     */
    private static final String[] CODES =
            {"it", "en", "fr", "de", "es", "pt", "ro", "pl", "uk", "ru", "ar", "zh"};
    private static final String[] NAMES = {"Italiano", "English", "Français", "Deutsch",
        "Español", "Português", "Română", "Polski", "Українська", "Русский",
        "العربية", "简体中文"};
    /**
     * Guarded by the synchronized catalog method; languages without a pack are cached too, as
     * empty catalogs.
     */
    private static final Map<String, TranslationCatalog> CACHE = new HashMap<>();
    private static Set<String> installed;

    /**
     * Scans the assets once: "fr.json" adds "fr", and Italian is always included. If listing
     * fails, only Italian remains, and that result is kept.
     */
    private static synchronized Set<String> installed(Context c) {
        if (installed == null) {
            Set<String> found = new HashSet<>();
            found.add("it");
            try {
                String[] files = c.getAssets().list("l10n");
                if (files != null) {
                    for (String name : files) {
                        if (name.endsWith(".json")) found.add(name.substring(0, name.length() - 5));
                    }
                }
            } catch (IOException ignored) {}
            // The installed languages and their names are fixed for the lifetime of the process.
            installed = Collections.unmodifiableSet(found);
        }
        return installed;
    }

    private static String choice(Context c) {
        return Prefs.get(c).getString(KEY, "");
    }

    /**
     * Example: nothing saved, phone in German, no de.json: the result is "en" if en.json exists,
     * else "it". A saved code whose pack is gone falls back the same way.
     */
    static String language(Context c) {
        String preferred = choice(c);
        if (preferred.isEmpty()) {
            // Reads the device configuration, not the app's, so a locale applied through wrap does
            // not feed back into this choice.
            LocaleList system = Resources.getSystem().getConfiguration().getLocales();
            preferred = system.isEmpty() ? "it" : system.get(0).getLanguage();
        }
        if (installed(c).contains(preferred)) return preferred;
        return installed(c).contains("en") ? "en" : "it";
    }

    static Locale locale(Context c) {
        return Locale.forLanguageTag(language(c));
    }

    /**
     * Only these four codes count as right to left.
     */
    static boolean isRtl(Context c) {
        String language = language(c);
        return language.equals("ar") || language.equals("he")
                || language.equals("fa") || language.equals("ur");
    }

    /**
     * Copies the base configuration so only locale and layout direction change; the direction is
     * taken from the locale, so Arabic gets a right-to-left layout.
     */
    static Context wrap(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        Locale applied = locale(base);
        configuration.setLocale(applied);
        configuration.setLayoutDirection(applied);
        return base.createConfigurationContext(configuration);
    }

    private static TranslationCatalog catalog(Context c) {
        return catalog(c, language(c));
    }

    /**
     * Any exception while reading or parsing keeps whatever entries were read so far, possibly
     * none, and that result is still cached, so the pack is not read again until the process
     * restarts.
     */
    static synchronized TranslationCatalog catalog(Context c, String language) {
        TranslationCatalog cached = CACHE.get(language);
        if (cached != null) return cached;
        Map<String, String> entries = new HashMap<>();
        if (!language.equals("it")) {
            try (InputStream input = c.getAssets().open("l10n/" + language + ".json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
                JSONObject data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                java.util.Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    entries.put(key, data.getString(key));
                }
            } catch (Exception ignored) {
                // A corrupted language pack is ignored.
            }
        }
        TranslationCatalog result = new TranslationCatalog(entries);
        CACHE.put(language, result);
        return result;
    }

    /**
     * Both lookups use the cached catalog of the current language; TranslationCatalog decides how
     * a phrase is resolved.
     */
    static String literal(Context c, String phrase) {
        return catalog(c).literal(phrase);
    }

    static String text(Context c, String phrase) {
        return catalog(c).composite(phrase);
    }

    /**
     * Medium date style in the chosen locale, not the phone's.
     */
    static String date(Context c, long timestamp) {
        java.text.DateFormat format = java.text.DateFormat.getDateInstance(
                java.text.DateFormat.MEDIUM, locale(c));
        return format.format(new java.util.Date(timestamp));
    }

    /**
     * Short date style with long time style, both in the chosen locale.
     */
    static String dateTime(Context c, long timestamp) {
        java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.SHORT, java.text.DateFormat.LONG, locale(c));
        return format.format(new java.util.Date(timestamp));
    }

    /**
     * With nothing saved, the label also names the language actually in use, for example the
     * translated "Lingua del telefono · English"; with a saved choice it is just the native name.
     */
    static String selectedLabel(Context c) {
        String chosen = choice(c);
        if (chosen.isEmpty()) {
            return literal(c, "Lingua del telefono")
                    + " · " + nativeName(language(c));
        }
        return nativeName(language(c));
    }

    /**
     * Codes not in CODES are returned unchanged.
     */
    static String nativeName(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return NAMES[i];
        return code;
    }

    static String chosen(Context c) {
        return choice(c);
    }

    /** Language choices in their own language, with empty meaning the phone language. */
    static List<String[]> options(Context c) {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] {"", literal(c, "Lingua del telefono")});
        for (int i = 0; i < CODES.length; i++) {
            if (installed(c).contains(CODES[i])) rows.add(new String[] {CODES[i], NAMES[i]});
        }
        return rows;
    }

    /** Applies a choice only when it actually changes. */
    static void choose(Activity activity, String code) {
        // An unchanged choice neither writes the preference nor recreates the activity; recreating
        // rebuilds the screen under the new locale.
        if (code.equals(choice(activity))) return;
        Prefs.get(activity).edit().putString(KEY, code).apply();
        activity.recreate();
    }

    /** Lets the user pick a language or fall back to the phone language. */
    static void languagePicker(Activity activity) {
        List<String> codes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        codes.add("");
        names.add(literal(activity, "Lingua del telefono"));
        for (int i = 0; i < CODES.length; i++) {
            if (installed(activity).contains(CODES[i])) {
                codes.add(CODES[i]);
                names.add(NAMES[i]);
            }
        }
        // indexOf gives -1 when the saved code is no longer listed, and Math.max then preselects
        // the phone-language row.
        int current = codes.indexOf(choice(activity));
        new AlertDialog.Builder(activity)
                .setTitle(literal(activity, "Lingua"))
                .setSingleChoiceItems(names.toArray(new String[0]),
                        Math.max(0, current), (dialog, which) -> {
                    String chosen = codes.get(which);
                    dialog.dismiss();
                    // Same steps as choose: nothing happens when the pick equals the saved choice.
                    if (chosen.equals(choice(activity))) return;
                    Prefs.get(activity).edit().putString(KEY, chosen).apply();
                    activity.recreate();
                })
                .setNegativeButton(literal(activity, "Annulla"), null)
                .show();
    }

}
