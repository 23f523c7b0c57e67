/*
 * Screen where a licensee enters an activation code or sends the manager a request by name, then
 * sees the current license state and any last error. Both actions require the consent box and hand
 * the work to LicenseClient. LicenseClient posts its callbacks to the main thread, and they redraw
 * the status through render unless the activity is gone. A build without a managed service shows
 * only an explanatory note and the status. The window is marked secure, which keeps its contents
 * out of screenshots and the recent-apps preview.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Enrollment and license state for managed licensees. */
public class LicenseActivity extends Activity {
    /**
     * Filled only by render, and created before either branch of onCreate returns.
     */
    private TextView status;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Set before any view is built, so the code field is never shown unprotected.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout page = UiKit.card(UiKit.screen(this));
        UiKit.text(page, "Gestione del servizio", 26);
        status = UiKit.text(page, "", 16);

        // Without a managed service, no form is built and only the note and status appear.
        if (!LicenseClient.managed()) {
            UiKit.text(page, "Questa versione di prova non è collegata a un servizio clienti. "
                    + "La sospensione a distanza non è operativa. Le funzioni locali restano disponibili.", 16);
            render();
            return;
        }

        UiKit.text(page, "Per usare la protezione serve la licenza fornita dal gestore. "
                + "Il servizio può essere sospeso per uso improprio. Vengono trasmessi identificativi casuali di licenza e installazione. "
                + "Solo durante un allarme viene inviata al gestore anche l’ultima posizione, con l’indirizzo se disponibile: "
                + "ogni aggiornamento sostituisce il precedente e il server la cancella entro 24 ore. "
                + "Mai audio, codice vocale o contatti. Il server vede anche l’indirizzo di rete della connessione.", 15);
        UiKit.text(page, "Con la protezione in esecuzione lo stato viene controllato circa ogni minuto "
                + "quando c’è connessione. L’autorizzazione offline dura al massimo 24 ore; dopo il riavvio serve un nuovo controllo online. "
                + "La sospensione ferma nuovi automatismi, ma non annulla SMS già inviati o telefonate già avviate. "
                + "Puoi sempre telefonare normalmente.", 15);

        EditText activation = UiKit.field(page, "Codice di attivazione licenza", "");
        // The password variation hides the typed code, and autofill is turned off so the code is
        // neither offered nor saved.
        activation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        activation.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        CheckBox consent = new CheckBox(this);
        consent.setText(L10n.literal(this, "Accetto la verifica online della licenza e la gestione del servizio descritta sopra."));
        consent.setTextSize(17);
        consent.setMinHeight(UiKit.dp(this, 56));
        page.addView(consent);
        // An empty code does nothing, with no message shown.
        UiKit.button(page, "Attiva licenza", () -> {
            if (!consent.isChecked()) {
                Toast.makeText(this, L10n.literal(this, "Conferma prima le condizioni della licenza."),
                        Toast.LENGTH_LONG).show();
                return;
            }
            String code = activation.getText().toString().trim();
            if (!code.isEmpty()) {
                LicenseClient.enroll(this, code, () -> {
                    // The callback can arrive after the activity is finished, so views are touched
                    // only while it still exists.
                    if (!isDestroyed()) {
                        activation.setText("");
                        render();
                    }
                });
                // Set after the call; if enroll returns early, its callback is still only posted
                // and runs later, so render then replaces this text.
                status.setText(L10n.literal(this, "Attivazione in corso…"));
            }
        });

        UiKit.text(page, "Non hai un codice?", 20);
        UiKit.text(page, "Invia una richiesta al gestore con il tuo nome. "
                + "Quando la approva, tocca Verifica stato.", 15);
        EditText name = UiKit.field(page, "Nome e cognome",
                Prefs.get(this).getString("name", ""));
        name.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        UiKit.button(page, "Richiedi attivazione al gestore", () -> {
            if (!consent.isChecked()) {
                Toast.makeText(this, L10n.literal(this, "Conferma prima le condizioni della licenza."),
                        Toast.LENGTH_LONG).show();
                return;
            }
            String typed = name.getText().toString().trim();
            if (typed.isEmpty()) {
                Toast.makeText(this, L10n.literal(this, "Scrivi il tuo nome."),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Caps the name at 80 characters before it is sent.
            if (typed.length() > 80) typed = typed.substring(0, 80);
            LicenseClient.register(this, typed, () -> {
                if (!isDestroyed()) render();
            });
            status.setText(L10n.literal(this, "Invio della richiesta…"));
        });
        // Interactive, so it bypasses the one-minute limit on unforced checks.
        UiKit.button(page, "Verifica stato", () -> LicenseClient.refresh(this, true, () -> {
            if (!isDestroyed()) render();
        }));
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        if (status == null) return;
        render();
        // While a request awaits approval, each return to the screen polls without force, so
        // LicenseClient's limit keeps this to about one request a minute.
        if (LicenseClient.state(this) == LicensePolicy.State.PENDING) {
            LicenseClient.refresh(this, false, () -> {
                if (!isDestroyed()) render();
            });
        }
    }

    /**
     * The error is saved as an Italian phrase and translated here; an empty license id shows as
     * "non assegnato", translated.
     */
    private void render() {
        String error = LicenseClient.prefs(this).getString("error", "");
        String id = LicenseClient.prefs(this).getString("licenseId", "");
        status.setText(L10n.text(this, LicenseClient.status(this))
                + (error.isEmpty() ? "" : "\n" + L10n.literal(this, error))
                + "\n" + L10n.literal(this, "Riferimento assistenza: ")
                + (id.isEmpty() ? L10n.literal(this, "non assegnato") : id));
    }
}
