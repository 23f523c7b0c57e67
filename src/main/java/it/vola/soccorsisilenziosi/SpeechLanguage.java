package it.vola.soccorsisilenziosi;

import android.content.Context;

/**
 * The language the protection listens in. Italian is built in; another UI language gets its own
 * wizard step, where its model is downloaded or Italian is kept.
 */
final class SpeechLanguage {
    private SpeechLanguage() {
    }

    /** The language the wizard's voice step offers: the UI language. */
    static String target(Context c) {
        return L10n.language(c);
    }

    static boolean stepShown(Context c) {
        String target = target(c);
        return !"it".equals(target) && SpeechModels.available(target);
    }

    static boolean keepItalian(Context c) {
        return target(c).equals(Prefs.get(c).getString("speechItalianFor", null));
    }

    /** The recognition language is usable; always true while the step is hidden. */
    static boolean ready(Context c) {
        return !stepShown(c) || keepItalian(c) || SpeechModels.installed(c, target(c));
    }

    /** The effective recognition language. */
    static String active(Context c) {
        return stepShown(c) && !keepItalian(c) && SpeechModels.installed(c, target(c))
                ? target(c) : "it";
    }

    static String listening(Context c) {
        return active(c);
    }

    /** The stored code was chosen for the current recognition language. */
    static boolean codeMatches(Context c) {
        return active(c).equals(Prefs.get(c).getString("codeLanguage", "it"));
    }
}
