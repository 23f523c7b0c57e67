package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * The spoken guide of the setup: its switch on every wizard page (the same preference as the
 * dashboard's "Guida vocale"), and the intro video, which keeps every guide voice silent.
 */
final class SetupGuideControl {
    static final String PREFERENCE = "setupGuideVoice";
    private static IntroOverlay intro;

    private SetupGuideControl() {
    }

    static boolean enabled(Context c) {
        return Prefs.get(c).getBoolean(PREFERENCE, false);
    }

    /** The guide switch; turned on, it reads the page's step text at once. */
    static void add(LinearLayout root, GuideVoice voice, String stepText) {
        Context c = root.getContext();
        Switch box = new Switch(c);
        UiKit.choice(box);
        box.setText(L10n.text(c, "Guida vocale"));
        box.setChecked(enabled(c));
        box.setOnCheckedChangeListener((button, checked) -> {
            Prefs.get(c).edit().putBoolean(PREFERENCE, checked).apply();
            if (!checked) GuideVoice.stopAll();
            else if (voice != null) voice.say(AssistantInfo.name(c) + CompanionLanguage.t(c, stepText));
        });
        root.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    static synchronized void introStarted(IntroOverlay overlay) {
        intro = overlay;
    }

    static synchronized void introEnded(IntroOverlay overlay) {
        if (intro == overlay) intro = null;
    }

    static synchronized boolean introVisible() {
        return intro != null;
    }
}
