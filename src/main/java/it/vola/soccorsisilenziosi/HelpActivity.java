/*
 * Shows a help screen built from collapsible question-and-answer sections. The boolean extra
 * tutorial selects either four numbered setup steps, shown expanded, or a list of common
 * questions, shown collapsed. Each entry goes through item, which adds a styled section with
 * selectable answer text, and a closing button finishes the activity. Which sections are open is
 * written to the saved state and reapplied when the activity is recreated.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

public class HelpActivity extends Activity {
    private LinearLayout page;
    /**
     * Wrapping happens here, before onCreate, so every view built below uses the wrapped context.
     */
    @Override protected void attachBaseContext(Context c) {
        super.attachBaseContext(L10n.wrap(c));
    }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        page = UiKit.screen(this);
        BrandMark.add(page, 112);
        // A missing extra defaults to false, which gives the question list.
        boolean tutorial = getIntent().getBooleanExtra("tutorial", false);
        UiKit.text(page, tutorial ? "Tutorial" : "Domande frequenti", 26);
        if (tutorial) {
            item("1. Prepara la protezione",
                    "Completa la configurazione guidata: nome, parola personale, destinatari "
                            + "e autorizzazioni. La prova SMS è facoltativa. Controlla che i numeri "
                            + "siano corretti.", true);
            item("2. Esercitati",
                    "Apri «Prova senza chiamate». Serve a familiarizzare con il riconoscimento "
                            + "senza avviare chiamate o invii di allarme.", true);
            item("3. Attiva e controlla",
                    "Torna a Protezione e usa il pulsante di attivazione. Leggi lo stato mostrato: "
                            + "se la protezione non risulta attiva, consulta le autorizzazioni e i "
                            + "dettagli nelle impostazioni.", true);
            item("4. Ferma o sospendi",
                    "«Ferma allarme e invii posizione» arresta gli avvisi dell’allarme. Una "
                            + "telefonata già avviata va terminata nei controlli chiamata. "
                            + "«Disattiva tutto» sospende la protezione; «Attiva protezione» la "
                            + "riattiva.", true);
        } else {
            item("Chi riceve gli avvisi?",
                    "Il primo destinatario riceve la chiamata e gli SMS. Il secondo riceve soltanto "
                            + "gli SMS. I numeri si modificano nella configurazione guidata.", false);
            item("Posso cambiare la parola personale?",
                    "Sì. Apri Contatti → Modifica contatti e codice e prosegui fino alla parola di "
                            + "sicurezza.", false);
            item("Perché un SMS non arriva?",
                    "Verifica l’autorizzazione SMS, la SIM, la copertura e il credito o piano "
                            + "telefonico. I dettagli della protezione mostrano gli esiti disponibili. "
                            + "Un tentativo di invio non certifica la ricezione.", false);
            item("Devo inviare un SMS di prova?",
                    "No. La prova è facoltativa e si può proseguire senza inviarla. Gli SMS effettivi "
                            + "restano soggetti al piano telefonico e alla disponibilità del servizio.", false);
            item("Come riattivo dopo Disattiva tutto?",
                    "In Impostazioni usa «Attiva protezione», oppure torna alla scheda Protezione e "
                            + "tocca «Riprendi la protezione».", false);
            item("Come termino un allarme?",
                    "Tocca «Ferma allarme e invii posizione». Per chiudere anche una chiamata già "
                            + "avviata usa il pulsante di fine chiamata del telefono.", false);
            item("Dove leggo privacy e condizioni?",
                    "Il collegamento «Privacy, condizioni e diritti» si trova in fondo alle Impostazioni "
                            + "e nella schermata dei consensi. La consultazione non modifica le tue scelte.", false);
        }
        UiKit.button(page, "Torna all’app", this::finish);
        // Restored only after every section exists, so the saved open states have sections to
        // apply to; a fresh launch keeps the open flags passed to item.
        if (s != null) UiKit.restoreSections(page, s);
    }

    /**
     * Adds one section under page, so page must already be set; open only sets the section's
     * initial expanded state.
     */
    private void item(String question, String answer, boolean open) {
        LinearLayout section = UiKit.section(page, question, open);
        PreferencesUi.styleSection(section);
        UiKit.text(section, answer, 15).setTextIsSelectable(true);
    }

    @Override protected void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s);
        // The null check skips saving when onCreate has not built the page.
        if (page != null) UiKit.saveSections(page, s);
    }
}
