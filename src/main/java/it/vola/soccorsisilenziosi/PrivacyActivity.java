/*
 * Builds a read-only privacy notice at runtime from fixed Italian text. onCreate gets a page from
 * UiKit, lets ModernUi frame the activity, and takes the notice container from ModernUi.privacy.
 * It then appends titled cards and loose paragraphs in the order they should appear, and ends with
 * a back button that closes the activity. Four section bodies pass through CompanionLanguage.t.
 * Two blocks depend on build settings read through LicenseClient.managed() and
 * RemoteVoiceRelay.configured(). Only section and paragraph create views, and every body text they
 * add is selectable.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/** In-app privacy notice covering telephony, microphone and location data. */
public class PrivacyActivity extends Activity {
    /**
     * Outer screen container from UiKit.screen. The notice cards go into the container that
     * ModernUi.privacy returns, while the back button is added straight to page.
     */
    private LinearLayout page;

    /**
     * Every resource and string lookup on this screen goes through the context returned by
     * L10n.wrap, because it replaces the base context before any view exists.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(L10n.wrap(base)); }

    /**
     * Views are appended in call order, so the order of the section and paragraph calls below is
     * the order on screen. Moving a call moves its card.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // page must exist before ModernUi.privacy(page) can hand back the container that all later
        // content uses.
        page = UiKit.screen(this);
        ModernUi.frame(this);
        // root is the only parent passed to section and paragraph. Nothing before the final button
        // is added to page directly.
        LinearLayout root = ModernUi.privacy(page);
        // A loose paragraph with no card, heading or icon, placed above the first section.
        paragraph(root, "Versione di prova · aggiornamento 23 novembre 2026. Consultazione facoltativa: questa pagina non richiede una nuova accettazione e non modifica i consensi già espressi.");
        // This title contains none of the icon keywords checked in section, so it gets the lock
        // glyph.
        section(root, "Stato dell’informativa", "Bozza per il collaudo. Prima della distribuzione al pubblico devono essere completati: identità e recapito del titolare del trattamento, eventuale responsabile della protezione dei dati, basi giuridiche per ciascuna finalità e dati dei fornitori eventualmente utilizzati. Non è una dichiarazione di conformità già verificata.");
        // "Permessi e funzionamento della protezione" does not contain "Telefono", so this card
        // gets the lock icon even though it talks about phone permissions.
        section(root, "Permessi e funzionamento della protezione", "Telefono: consente di avviare la chiamata di allarme al primo destinatario configurato e di rilevare lo stato della telefonata. Microfono: consente l’ascolto mentre la protezione è attiva, il riconoscimento del codice personale e l’analisi delle richieste di aiuto secondo le opzioni abilitate. Sensori di movimento: se la funzione è abilitata, vengono usati per rilevare una possibile caduta. Non garantiscono il riconoscimento di ogni caduta o incidente. Posizione: consente di rilevare le coordinate e, quando disponibile, l’indirizzo durante l’allarme. SMS: consente di inviare gli avvisi e gli aggiornamenti della posizione ai destinatari configurati, con intervallo previsto di 30 secondi fino allo stop. Gli invii dipendono da copertura, SIM, credito o piano SMS. Notifiche: consente di mostrare lo stato della protezione, gli avvisi di funzionamento e gli aggiornamenti sul servizio. Modalità discreta: l’app cerca di ridurre il volume della chiamata e le indicazioni visive. Silenzio completo e schermo sempre spento non sono garantiti su tutti i dispositivi. Autorizzazione: acconsento all’avvio della chiamata al primo destinatario e alla trasmissione dell’audio del microfono durante la telefonata, oltre agli SMS di allarme e posizione ai destinatari configurati. Posso fermare gli invii dall’app; una chiamata già avviata va terminata separatamente. Il secondo destinatario non viene chiamato.");
        section(root, "Dati e finalità", "La configurazione conserva sul telefono nome, numeri dei destinatari, parola di attivazione, impostazioni e dati dell’addestramento vocale. Durante la protezione, microfono e sensori alimentano il riconoscimento locale dei segnali previsti. I risultati possono attivare un allarme: il riconoscimento può produrre falsi positivi o non rilevare un evento. La posizione e, quando disponibile, l’indirizzo servono per gli avvisi ai destinatari configurati.");
        // The title contains "Telefono", so section gives this card the call glyph.
        section(root, "Telefono, contatti e SMS", "Con le autorizzazioni concesse, l’app usa le funzioni telefoniche e invia SMS dalla SIM. Gli aggiornamenti della posizione durante l’allarme dipendono dalle impostazioni, dalla disponibilità della rete, dai permessi e dal credito o piano telefonico. Rubrica e registro sono consultati per le funzioni Telefono; modifica dei contatti ed eliminazione di una chiamata avvengono con le rispettive azioni dell’utente. I destinatari ricevono i dati indicati negli avvisi; operatori telefonici e servizi di sistema gestiscono le comunicazioni secondo le proprie condizioni. Gli SMS non sono messaggi con cifratura end-to-end.");
        // No icon keyword appears in this title, so it falls through to lock.
        section(root, "Contatti privati e tragitto del minore", "Il familiare collegato vede la posizione condivisa. Il genitore può impostare un perimetro intorno all’ultima posizione e ricevere una notifica di uscita. Il tragitto richiede un profilo minore, il permesso sul telefono che condivide e l’attivazione del genitore. I punti sono consultabili per 24 ore. Revocando il tragitto o scollegando il contatto si cancella il percorso. Aprendo un punto nella mappa esterna, le coordinate vengono comunicate all’app di mappe scelta. Contatti privati non accede al microfono.");
        // "Audio" in the title selects the mic glyph.
        section(root, "Audio e registrazioni", "Il riconoscimento viene eseguito sul dispositivo. La voce e gli eventuali suoni ambientali possono essere trasmessi al destinatario attraverso la chiamata avviata dall’allarme. L’eventuale riproduzione di un messaggio vocale nella chiamata dipende dalle capacità effettivamente disponibili sul telefono; questa versione non ne garantisce la compatibilità universale. Le brevi registrazioni locali eventualmente prodotte restano nei file privati dell’app.");
        // Only the body goes through CompanionLanguage.t, with this activity as context, and the
        // screen shows whatever that call returns. The title is always shown exactly as written
        // here.
        section(root, "Assistente H24: voce e conversazione", CompanionLanguage.t(this, "La trascrizione avviene sul telefono, solo nei turni di parola. Quando apri il dialogo, il rilevamento vocale dell’allarme va in pausa. Alla chiusura riprende se prima era attivo. Il dialogo non ordina chiamate o SMS."));
        section(root, "Assistente online", CompanionLanguage.t(this, "Per rispondere, H24-24 invia tramite Supabase a Z.ai il testo della domanda, fino a tre scambi precedenti di questa conversazione e l’eventuale nota che hai scelto di condividere. L’audio resta sul telefono. Puoi disattivare il dialogo online in qualsiasi momento."));
        section(root, "Memoria della situazione", CompanionLanguage.t(this, "Se abiliti la memoria, viene conservato sul telefono soltanto un breve riassunto cifrato della situazione riferita, non la conversazione. Puoi leggerlo, modificarlo o cancellarlo. Il riassunto accompagna le domande successive quando sei collegato. L’adattamento vocale facoltativo conserva sul telefono misure cifrate di altezza, timbro e livello della voce. Disattivando le rispettive opzioni i dati vengono cancellati."));
        // The body is chosen once, in onCreate. When managed() is true it describes the license
        // service. When it is false it says no remote license service is configured and adds the
        // note about address lookup from coordinates.
        section(root, "Servizi collegati", LicenseClient.managed()
                ? "Questa compilazione prevede un servizio di gestione licenze. Quando attivato, scambia identificativo dell’installazione, credenziale del dispositivo e dati di registrazione; può comunicare eventi di allarme con posizione e indirizzo. Identità del gestore, hosting, conservazione e basi giuridiche devono essere completati nell’informativa prima della distribuzione."
                : "In questa compilazione il servizio remoto di gestione licenze non è configurato. Il servizio Android che ricava un indirizzo dalle coordinate può usare la rete e un fornitore esterno; se non è disponibile l’app può usare le sole coordinate.");
        // This uncarded paragraph is added only when a remote voice relay is configured, and it
        // sits directly after the connected-services card.
        if (RemoteVoiceRelay.configured())
            paragraph(root, "È configurato anche un servizio vocale remoto: può ricevere numero del destinatario, nome, coordinate e indirizzo per la richiesta vocale. I dettagli del fornitore e dei trasferimenti devono essere completati prima della distribuzione.");
        // Plain card with the lock icon, because no keyword matches "Conservazione e controllo".
        section(root, "Conservazione e controllo", "Impostazioni e dati di addestramento restano disponibili finché modificati, cancellati o rimossi con i dati dell’app. La gestione delle registrazioni mantiene al massimo cinque clip; quelle più vecchie di 24 ore vengono eliminate al successivo avvio/pulizia previsto dal codice, non necessariamente allo scadere esatto delle 24 ore. Disinstallare l’app non cancella gli SMS già ricevuti, il registro telefonico o eventuali dati già comunicati ad altri. Puoi fermare l’allarme, disattivare la protezione e revocare i permessi nelle impostazioni Android; la revoca limita le funzioni che li richiedono.");
        // Lock icon again. Only the titles checked in section get a different glyph.
        section(root, "Diritti sulla privacy", "Quando applicabile, il GDPR riconosce accesso e copia dei dati, rettifica, cancellazione, limitazione, portabilità e opposizione, nei rispettivi presupposti. Per i trattamenti fondati sul consenso è possibile revocarlo senza pregiudicare la liceità del trattamento precedente. È possibile presentare reclamo al Garante per la protezione dei dati personali. Il recapito per esercitare i diritti verso il titolare deve essere completato prima della distribuzione pubblica. Le autorizzazioni Android non sostituiscono l’individuazione della base giuridica del trattamento.");
        section(root, "Trasferimenti e fornitori", "Non viene dichiarata l’adozione di clausole contrattuali standard o di garanzie per trasferimenti internazionali non documentati. Se vengono attivati servizi esterni, vanno indicati destinatari, paesi, conservazione e garanzie effettivamente applicate. Le informazioni devono descrivere i servizi realmente utilizzati da questa app.");
        section(root, "Condizioni d’uso", "H24-24 è un’applicazione in sviluppo a supporto della richiesta di aiuto. Il funzionamento dipende da telefono, permessi, SIM, copertura e alimentazione; non costituisce una garanzia di intervento o di rilevamento di ogni emergenza. Configura destinatari corretti e informali della possibile ricezione degli avvisi. Le prove vanno eseguite con un numero personale concordato. Non utilizzare il servizio per molestie, falsi allarmi o per controllare persone senza autorizzazione. Restano salvi i diritti inderogabili previsti dalla legge.");
        // "Marchio" in the title selects the shield glyph.
        section(root, "Marchio, logo e diritti d’autore", "Progetto ideato da Luca Ferri. Il nome H24-24 e lo scudo costituiscono il marchio figurativo combinato, dichiarato registrato dal titolare del progetto e presentato insieme con il simbolo ®. Codice originale, grafica e contenuti sono tutelati nei limiti dei diritti spettanti ai rispettivi titolari. Sono vietati gli utilizzi non autorizzati che violino tali diritti; gli abusi e le violazioni potranno essere perseguiti nelle sedi competenti ai sensi di legge. Restano ferme le eccezioni di legge e le licenze dei componenti di terzi. I riferimenti delle registrazioni, i territori e l’identità dei titolari devono essere verificati sui relativi attestati; il simbolo ® non certifica la registrazione di un’idea o di ogni funzione del software.");
        // The closing references sit in a loose paragraph, so they get no card or heading.
        paragraph(root, "Riferimenti: Regolamento (UE) 2016/679, in particolare artt. 12–22 e 44–49; informazioni del Garante su trasparenza e diritti. Testo originale predisposto per H24-24, non riproduzione dell’informativa di altre applicazioni.");
        // The button is added to page, not root, and its action is finish, which ends this
        // activity and returns to the previous screen.
        UiKit.button(page, "Torna all’app", this::finish);
    }

    /**
     * Each call builds one card and tags it "section:" plus the exact title. A lookup by tag needs
     * that full string, and two sections with the same title would carry the same tag.
     */
    private void section(LinearLayout root, String title, String body) {
        LinearLayout card = UiKit.card(root);
        card.setTag("section:" + title);
        TextView heading = UiKit.text(card, title, 17);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // The icon comes from case-sensitive substring tests, tried in this order: "Telefono"
        // gives call, "Audio" gives mic, "Marchio" gives shield, and anything else gives lock. For
        // example, "Telefono, contatti e SMS" gets call, and renaming a title can silently change
        // its icon.
        String glyph = title.contains("Telefono") ? "call" : title.contains("Audio") ? "mic" : title.contains("Marchio") ? "shield" : "lock";
        // The relative start drawable puts the 24dp teal glyph before the heading text: on the
        // left in left-to-right layouts and on the right in right-to-left ones.
        heading.setCompoundDrawablesRelativeWithIntrinsicBounds(new DashboardUi.GlyphDrawable(glyph, UiKit.TEAL, UiKit.dp(this, 24)), null, null, null);
        heading.setCompoundDrawablePadding(UiKit.dp(this, 16));
        // Only vertical padding changes. The heading keeps no horizontal inset of its own.
        heading.setPadding(0, UiKit.dp(this, 6), 0, UiKit.dp(this, 10));
        paragraph(card, body);
    }

    /**
     * Shared by sections and loose paragraphs: adds size-14 text to the given container and makes
     * it selectable so the user can copy it.
     */
    private void paragraph(LinearLayout target, String body) { TextView text = UiKit.text(target, body, 14); text.setTextIsSelectable(true); }
}
