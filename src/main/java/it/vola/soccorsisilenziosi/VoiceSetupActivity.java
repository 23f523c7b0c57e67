/*
 * Builds one card page where the user turns the local voice message in the alarm call on or off.
 * The switch writes its value to preferences on every change, so there is no save step. Only when
 * LocalVoiceSupport.supported() is true does the page add a Shizuku status line and a button that
 * asks for the Shizuku permission, and only then does it register a permission result listener,
 * which onDestroy removes. A PrivateCallTrial is built into the same page and closed when the
 * activity is destroyed.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import rikka.shizuku.Shizuku;

/**
 * "Messaggio vocale in chiamata": whether the alarm call carries the local voice message, the
 * Shizuku authorisation it needs on the supported phone, and the trial on a second phone.
 */
public class VoiceSetupActivity extends Activity {
    /**
     * Preference key for the switch; the test suite reads the same key as "localVoiceEnabled".
     */
    static final String PREFERENCE = "localVoiceEnabled";
    /**
     * Request code passed to Shizuku.requestPermission; the result listener ignores it and only
     * refreshes the status line.
     */
    private static final int SHIZUKU_REQUEST = 611;
    private PrivateCallTrial trial;
    private TextView shizukuState;

    @Override protected void attachBaseContext(Context c) {
        super.attachBaseContext(L10n.wrap(c));
    }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout page = UiKit.card(UiKit.screen(this));
        UiKit.text(page, "Messaggio vocale in chiamata", 26);
        UiKit.text(page, "Durante la chiamata d’allarme il telefono può leggere al destinatario "
                + "un breve messaggio con il tuo nome e la posizione.", 16);
        Switch enabled = new Switch(this);
        UiKit.choice(enabled);
        enabled.setText(L10n.text(this, "Messaggio vocale nella chiamata d’allarme"));
        // When the key was never written, the switch starts on exactly when the phone is
        // supported.
        enabled.setChecked(Prefs.get(this).getBoolean(PREFERENCE, LocalVoiceSupport.supported()));
        enabled.setOnCheckedChangeListener((button, checked) ->
                Prefs.get(this).edit().putBoolean(PREFERENCE, checked).apply());
        page.addView(enabled, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // shizukuState is created only on this path; showShizuku dereferences it, so the listener
        // and the first showShizuku call must stay inside this branch.
        if (LocalVoiceSupport.supported()) {
            shizukuState = UiKit.text(page, "", 16);
            UiKit.button(page, "Autorizza H24-24 in Shizuku", this::requestShizuku);
            Shizuku.addRequestPermissionResultListener(shizukuResult);
            showShizuku();
        }
        trial = new PrivateCallTrial(this, page);
    }

    /**
     * The callback may arrive off the main thread, so it posts the refresh to the UI thread before
     * touching the TextView.
     */
    private final Shizuku.OnRequestPermissionResultListener shizukuResult =
            (requestCode, result) -> runOnUiThread(this::showShizuku);

    private void requestShizuku() {
        // The request is made only when the binder answers and the permission is still missing;
        // otherwise the status text is refreshed so the user sees why nothing was asked.
        if (!Shizuku.pingBinder()) showShizuku();
        else if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED)
            Shizuku.requestPermission(SHIZUKU_REQUEST);
        else showShizuku();
    }

    private void showShizuku() {
        String state;
        if (!Shizuku.pingBinder()) state = "Shizuku non è in esecuzione: avvialo e torna qui.";
        else if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED)
            state = "Shizuku attivo: autorizza H24-24.";
        else state = "Shizuku autorizzato.";
        shizukuState.setText(L10n.text(this, state));
    }

    @Override protected void onDestroy() {
        if (trial != null) trial.close();
        // A non-null shizukuState marks that the listener was added in onCreate, so removal
        // happens only in that case.
        if (shizukuState != null) Shizuku.removeRequestPermissionResultListener(shizukuResult);
        super.onDestroy();
    }
}
