/*
 * Stores the companion's dialogue language and male or female voice as preferences kept apart from
 * the interface language, and translates Italian source strings into either language. Translations
 * come from a tab-separated asset that is loaded once into a shared map keyed by the Italian text,
 * with a per-language catalog for text missing from it. The same preferences drive the picker
 * dialog, the explanation shown when audio cannot play, the settings preview and a button that
 * downloads the selected Italian voice.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Independent spoken language and male/female voice for the companion. */
final class CompanionLanguage {
    /**
     * Order matters: position i names the language at the same index in NAMES and column i of each
     * translation row. Italian at index 0 is the source text and the row key.
     */
    static final List<String> CODES =
            Arrays.asList("it", "en", "fr", "de", "es", "pt", "ro", "pl", "uk", "ru", "ar", "zh");
    static final String[] NAMES = {"Italiano", "English", "Français", "Deutsch", "Español", "Português",
            "Română", "Polski", "Українська", "Русский", "العربية", "简体中文"};
    /**
     * Filled lazily by translate under the class lock; it stays empty if the asset cannot be read,
     * so loading is tried again on a later call.
     */
    private static final Map<String, String[]> strings = new HashMap<>();

    private CompanionLanguage() {}

    static String code(Context context) {
        // Falls back to the interface language when no dialogue language was chosen. Any stored or
        // interface code outside CODES becomes Italian, so callers always get a member of CODES.
        String stored = Prefs.get(context).getString("assistantLanguage",
                L10n.language(context));
        return CODES.contains(stored) ? stored : "it";
    }

    static String voice(Context context) {
        // Only the exact stored value female selects the female voice; a missing or other value
        // gives male.
        return "female".equals(Prefs.get(context).getString("assistantVoiceChoice", "male"))
                ? "female" : "male";
    }

    /** Translates Italian source text into the selected dialogue language. */
    static synchronized String t(Context context, String template) {
        return translate(context, code(context), template);
    }

    /** Localises fixed UI text and dynamic catalog strings in the selected interface language. */
    static String ui(Context context, String template) {
        return translate(context, L10n.language(context), template);
    }

    private static synchronized String translate(Context context, String code, String template) {
        int column = CODES.indexOf(code);
        // Index 0 is Italian, already the source language, and -1 is an unknown code; both return
        // the template as is.
        if (column <= 0) return template;
        if (strings.isEmpty()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("companion/languages.tsv"), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null;) {
                    // The -1 limit keeps trailing empty fields, so a row with an empty last
                    // translation still has twelve columns; rows with any other field count are
                    // skipped.
                    String[] columns = line.split("\\t", -1);
                    if (columns.length == CODES.size()) strings.put(columns[0], columns);
                }
            } catch (IOException ignored) { }
        }
        String[] row = strings.get(template);
        // Text not found in the table is passed to the catalog for the same code.
        return row == null ? L10n.catalog(context, code).composite(template) : row[column];
    }

    static void pick(Activity a, boolean language, Runnable after) {
        String[] labels = language ? NAMES : new String[]{
                t(a, "Uomo"), t(a, "Donna")};
        // Preselects the current entry: the index of the dialogue code in CODES, or 0 for male and
        // 1 for female, matching the label order.
        int selected = language ? CODES.indexOf(code(a)) : "male".equals(voice(a)) ? 0 : 1;
        new AlertDialog.Builder(a)
                .setTitle(t(a, language ? "Lingua del dialogo" : "Scegli voce"))
                .setSingleChoiceItems(labels, selected, (dialog, chosen) -> {
                    // Any guide audio is stopped before the preference changes, then the dialog
                    // closes and the caller's callback runs; Cancel only closes the dialog.
                    GuideVoice.stopAll();
                    Prefs.get(a).edit().putString(language ? "assistantLanguage" : "assistantVoiceChoice",
                            language ? CODES.get(chosen) : chosen == 0 ? "male" : "female").apply();
                    dialog.dismiss();
                    after.run();
                }).setNegativeButton(t(a, "Annulla"), null).show();
    }

    /** Explains why an enabled request cannot produce audio right now. */
    static String unavailableReason(Context context, GuideVoice voice) {
        // An empty string means audio can play; otherwise the first matching cause wins, in this
        // order: paused for a call or alarm, voice muted, assistant disabled, then a general
        // volume hint.
        if (voice.allowed()) return "";
        if (AssistantInfo.unsafe(context)) {
            return t(context, "Il dialogo è in pausa durante la chiamata o l’allarme.");
        }
        if (GuideVoice.muted(context)) {
            return t(context,
                    "La voce è silenziata. Spegni «%s» nella schermata Protezione per ascoltarla.")
                    .replace("%s", context.getString(R.string.assistant_output_mute_label));
        }
        if (!AssistantInfo.enabled(context)) {
            return t(context, "Attiva Assistente vocale per ascoltare la voce.");
        }
        return t(context, "Controlla il volume multimediale e la modalità silenziosa del telefono.");
    }

    /** Same feedback for the settings preview, so the chosen voice is audible or clearly explained. */
    static String previewVoice(Activity activity, GuideVoice voice) {
        String reason = unavailableReason(activity, voice);
        if (!reason.isEmpty()) return reason;
        String text = t(activity, "Ciao, sono qui. Facciamo un passo alla volta.");
        // Italian plays the bundled recording for the chosen voice, other languages speak the
        // translated sentence; the empty return tells the caller playback started.
        if ("it".equals(code(activity))) {
            int sample = "female".equals(voice(activity))
                    ? R.raw.voce_donna : R.raw.voce_uomo;
            voice.previewSample(sample, text);
        } else {
            voice.say(text);
        }
        return "";
    }

    /** Button that downloads the selected Italian voice for the dialogue. */
    static Button addVoiceDownload(LinearLayout parent) {
        Context context = parent.getContext();
        Button button = UiKit.button(parent, "", () -> { });
        UiKit.onTap(button, () -> {
            String selected = voice(context);
            // A tap does nothing when the selected voice is bundled, installed or already
            // downloading.
            if (ItalianVoice.bundled(context, selected)
                    || ItalianVoice.installed(context, selected)
                    || ItalianVoice.downloading(selected)) return;
            // The callback holds only a weak reference, so the pending download does not keep the
            // button and its screen from being collected; a cleared or detached button is ignored.
            WeakReference<Button> reference = new WeakReference<>(button);
            ItalianVoice.install(context.getApplicationContext(), selected, ok -> {
                Button current = reference.get();
                if (current == null || !current.isAttachedToWindow()) return;
                refreshVoiceDownload(current);
                Context screen = current.getContext();
                // The toast appears only if the button's window has focus and the voice was not
                // switched since the download began.
                if (current.hasWindowFocus() && selected.equals(voice(screen))) {
                    Toast.makeText(screen, t(screen, ok
                            ? "Voce pronta per il dialogo." : "Download non riuscito. Puoi riprovare."),
                            Toast.LENGTH_LONG).show();
                }
            });
            refreshVoiceDownload(button);
        });
        refreshVoiceDownload(button);
        return button;
    }

    static void refreshVoiceDownload(Button button) {
        if (button == null) return;
        Context context = button.getContext();
        String selected = voice(context);
        // Shown only for the Italian dialogue when the selected voice is neither bundled nor
        // installed; every other case hides the button.
        if (!"it".equals(code(context)) || ItalianVoice.bundled(context, selected)
                || ItalianVoice.installed(context, selected)) {
            button.setVisibility(View.GONE);
            return;
        }
        boolean busy = ItalianVoice.downloading(selected);
        String name = t(context, "female".equals(selected) ? "Donna" : "Uomo");
        String action = t(context, busy ? "Download della voce in corso…"
                : "Scarica la voce per il dialogo");
        // Example: an idle female voice gives the action text, a dot, the voice name and (66 MB);
        // while busy the size is left out.
        String label = action + " · " + name + (busy ? "" : "female".equals(selected) ? " (66 MB)" : " (31 MB)");
        if (!label.contentEquals(button.getText())) button.setText(label);
        button.setEnabled(!busy);
        button.setVisibility(View.VISIBLE);
    }
}
