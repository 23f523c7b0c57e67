/*
 * Replaces the saved personal code and every threat phrase from DangerCues with bullets, ignoring
 * case, before text is shown. A null input gives an empty string.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;

import java.util.regex.Pattern;

/** Masks the personal code and threat phrases in displayed text. */
final class PrivateDisplay {
    private PrivateDisplay() {}
    static String text(Context context, String input) {
        String value = input == null ? "" : input;
        String code = Prefs.get(context).getString("code", "");
        // A blank or whitespace-only code is skipped, not matched.
        if (!code.trim().isEmpty()) value = hide(value, code);
        for (DangerCues.Set set : DangerCues.all())
            for (String threat : set.threats) value = hide(value, threat);
        return value;
    }

    private static String hide(String value, String sensitive) {
        // Quoting makes regex characters match literally. Each match becomes seven bullets
        // whatever its length.
        return Pattern.compile(Pattern.quote(sensitive), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(value).replaceAll("•••••••");
    }
}
