/*
 * Builds the call screen once from a Model snapshot and wires each button to an Actions callback.
 * A scrolling page holding the caller details and the in-call controls fills the space left in
 * `root`. The end/answer row and any extra buttons are appended to `root` below it, so they stay
 * outside the scroll. The `state` label and the `extras` container are kept so the caller can
 * update them without rebuilding. The incoming, ended and quiet flags decide which sections exist.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Layout della schermata di chiamata, costruito dallo stato del modello. */
final class PhoneCallPanel {
    /**
     * `audio` and `openApp` default to doing nothing, so implementers need to supply them only
     * when those buttons can appear.
     */
    interface Actions {
        void answer(); void end(); void mute(); void keypad();
        void speaker(); void add(); void hold(); void merge();
        default void audio() {}
        default void openApp() {} void close();
    }

    /**
     * Read only while the constructor runs. Changing fields afterwards does not alter views
     * already built.
     */
    static final class Model {
        /**
         * When `name` is empty the title shows `number` instead.
         */
        String name = ""; String number = ""; String state = ""; boolean incoming;
        boolean ended, muted, keypad, speaker, hold, canAdd, canMerge;
        /**
         * `controls` defaults to true and is passed to every in-call option button.
         */
        boolean quiet, controls = true, canHold, canAudio;
    }

    /**
     * Kept so later state text and extra content can be changed in place.
     */
    final TextView state; final LinearLayout extras;

    PhoneCallPanel(Activity a, LinearLayout root, Model model, Actions actions) {
        ScrollView scroll = new ScrollView(a); scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(a); page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(PhoneUi.dp(a, 22), PhoneUi.dp(a, 22), PhoneUi.dp(a, 22), PhoneUi.dp(a, 24));
        scroll.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the scroll take only the space left over, so the rows added
        // to `root` afterwards stay visible below it.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Quiet takes precedence over incoming. A quiet incoming call therefore shows "Chiamata di
        // allarme".
        TextView status = PhoneUi.label(a, PhoneUi.text(a, model.quiet ? "Chiamata di allarme" : model.incoming ? "Chiamata in arrivo" : "Telefonata"), 14, 0xffb8c5d7);
        status.setGravity(Gravity.CENTER); status.setPadding(0, 0, 0, PhoneUi.dp(a, 22)); PhoneUi.add(page, status, LinearLayout.LayoutParams.WRAP_CONTENT);
        page.addView(PhoneUi.avatar(a, model.name, 92, true), new LinearLayout.LayoutParams(PhoneUi.dp(a, 92), PhoneUi.dp(a, 92)));
        TextView title = PhoneUi.label(a, model.name.isEmpty() ? model.number : model.name, 34, Color.WHITE);
        title.setGravity(Gravity.CENTER); title.setMaxLines(3); title.setPadding(0, PhoneUi.dp(a, 20), 0, PhoneUi.dp(a, 8)); PhoneUi.add(page, title, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The number line appears only when a distinct name fills the title. It is forced
        // left-to-right so digits keep their order in right-to-left locales.
        if (!model.name.isEmpty() && !model.name.equals(model.number)) {
            TextView number = PhoneUi.label(a, model.number, 17, 0xffb8c5d7); number.setGravity(Gravity.CENTER); number.setTextDirection(View.TEXT_DIRECTION_LTR); PhoneUi.add(page, number, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        state = PhoneUi.label(a, model.state, 20, 0xffb8c5d7); state.setGravity(Gravity.CENTER); state.setPadding(0, PhoneUi.dp(a, 12), 0, PhoneUi.dp(a, 28)); PhoneUi.add(page, state, LinearLayout.LayoutParams.WRAP_CONTENT);
        // In-call controls appear only for an ongoing call that is not quiet.
        if (model.incoming || model.ended || model.quiet) { }
        else {
            LinearLayout options = PhoneUi.row(a); LinearLayout second = PhoneUi.row(a);
            options.addView(PhoneUi.action(a, "mic", model.muted ? "Riattiva microfono" : "Microfono", model.muted, model.controls, actions::mute), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            options.addView(PhoneUi.action(a, "keypad", "Tastiera", model.keypad, model.controls, actions::keypad), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            options.addView(PhoneUi.action(a, "speaker", "Vivavoce", model.speaker, model.controls, actions::speaker), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); PhoneUi.add(page, options, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Add, hold and audio are optional, and the second row is added to the page only if at
            // least one of them is present.
            if (model.canAdd) second.addView(PhoneUi.action(a, "plus", "Aggiungi chiamata", false, model.controls, actions::add), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (model.canHold) second.addView(PhoneUi.action(a, "pause", model.hold ? "Riprendi" : "Metti in attesa", model.hold, model.controls, actions::hold), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (model.canAudio) second.addView(PhoneUi.action(a, "speaker", "Uscita audio", false, model.controls, actions::audio), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (second.getChildCount() > 0) PhoneUi.add(page, second, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (model.canMerge) PhoneUi.add(page, PhoneUi.action(a, "merge", "Unisci", false, model.controls, actions::merge), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        extras = new LinearLayout(a); extras.setOrientation(LinearLayout.VERTICAL); PhoneUi.add(page, extras, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Shown only on quiet screens, below the extras container.
        if (model.quiet) {
            TextView information = PhoneUi.label(a, PhoneUi.text(a, "Il microfono resta disponibile. Il volume minimo può essere ancora udibile."), 14, 0xffb8c5d7); information.setGravity(Gravity.CENTER); PhoneUi.add(page, information, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        LinearLayout last = PhoneUi.row(a); last.setGravity(Gravity.CENTER); last.setPadding(0, PhoneUi.dp(a, 30), 0, PhoneUi.dp(a, 12));
        // An ended call shows only Close. An incoming call shows Reject (also wired to `end`) and
        // Answer. Any other call shows only the end button.
        if (!model.ended) {
            last.addView(endpoint(a, "end", model.incoming ? "Rifiuta" : "Termina chiamata", PhoneUi.RED, actions::end), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (model.incoming) last.addView(endpoint(a, "phone", "Rispondi", PhoneUi.GREEN, actions::answer), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        } else last.addView(PhoneUi.button(a, "Chiudi", actions::close));
        PhoneUi.add(root, last, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Quiet screens never show the button that opens the app.
        if (!model.quiet) PhoneUi.add(root, PhoneUi.button(a, "Apri H24-24", actions::openApp), LinearLayout.LayoutParams.WRAP_CONTENT);
        // A quiet, ongoing call gets a second button that also calls `close`, labelled as keeping
        // the call active.
        if (model.quiet && !model.ended) {
            Button background = PhoneUi.button(a, "Chiudi schermata e mantieni chiamata", actions::close);
            PhoneUi.add(root, background, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Stacks a 92 dp tappable icon in the given colour above a centred text label. It is used for
     * the end and answer buttons.
     */
    private LinearLayout endpoint(Activity a, String icon, String text, int color, Runnable action) {
        LinearLayout item = new LinearLayout(a); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
        item.addView(PhoneUi.icon(a, icon, text, Color.WHITE, color, 36, action), new LinearLayout.LayoutParams(PhoneUi.dp(a, 92), PhoneUi.dp(a, 92)));
        TextView label = PhoneUi.label(a, PhoneUi.text(a, text), 18, Color.WHITE); label.setGravity(Gravity.CENTER); label.setPadding(0, PhoneUi.dp(a, 10), 0, 0);
        item.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return item;
    }
}
