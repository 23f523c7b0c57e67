/*
 * Produces scripted Italian replies about permissions, contacts, the personal word, voice and
 * protection status. reply lowercases the input with the Italian locale and tests keyword groups
 * in a fixed order. The first group that matches chooses the answer. Two fields carry state
 * between calls: topic lets short follow-ups such as "avanti", "perché" or "sì" continue the
 * current thread, and last stores the previous answer for "ripeti". clear resets both fields.
 */
package it.vola.soccorsisilenziosi;

import java.util.Locale;

/** Deterministic guide to permissions and privacy. */
final class CompanionDialogue {
    /**
     * Written by the support, permessi, contatti, parola, voce and stato branches. It is read by
     * the permissions, contacts and yes/ok branches. Greetings, repeats and the fallback leave it
     * unchanged.
     */
    private String topic = "";
    /**
     * Holds the previous reply. Because a repeat reply is also stored here, each further "ripeti"
     * adds another "Va bene, riproviamo con calma." prefix.
     */
    private String last = "";

    String reply(String input, String name, String state, String device) {
        String q = input.toLowerCase(Locale.ITALIAN).trim();
        String answer;
        // This branch comes before every other one, so any input containing one of these stems
        // gets the support reply whatever else it says. (?s) lets .* cover multi-line input.
        if (q.matches("(?s).*(violenz|picchia|disperat|minacci|uccid|suicid|farmi male|mi fa male|paura).*")) {
            topic = "supporto";
            answer = "Mi dispiace che tu stia vivendo questa situazione. Meriti di essere ascoltata o ascoltato e di stare al sicuro. Sei in pericolo proprio adesso, ed è sicuro usare la voce? Se c'è un pericolo immediato, cerca i servizi di emergenza o una persona fidata, se puoi farlo senza esporti. Raccontarmelo qui non avvia chiamate. Posso accompagnarti nei comandi di H24-24; non posso valutare clinicamente la tua situazione o garantire un intervento.";
        } else if (q.contains("ripeti") || q.contains("non ho capito")) {
            answer = last.isEmpty()
                ? "Facciamo un passaggio alla volta. Chiedimi dei permessi, dei contatti o dello stato della protezione."
                : "Va bene, riproviamo con calma. " + last;
        } else if ((q.contains("sms") || q.contains("restrizion") || q.contains("permess") || q.contains("consens") || q.contains("avanti"))
                && (q.contains("sms") || q.contains("restrizion") || q.contains("permess") || q.contains("consens") || topic.equals("permessi"))) {
            // Reached only when at least one keyword is present. "avanti" on its own counts only
            // if the previous topic was already permessi. Otherwise it falls through to the later
            // branches.
            topic = "permessi";
            answer = "Il tuo telefono è " + device + ". Tocca Apri autorizzazioni qui sotto: vedremo quali permessi mancano. Se Android blocca il consenso, apri la scheda di H24-24 nelle impostazioni e cerca nel menu Consenti impostazioni con restrizioni, se presente. L'eventuale PIN va inserito soltanto nella schermata di Android. Poi torna nell'app: ricontrolleremo il risultato. In questa versione non vedo le schermate esterne; dimmi cosa leggi, senza comunicarmi PIN o password.";
        } else if (q.contains("contatt") || q.contains("destinatar") || (q.contains("perch") && topic.equals("contatti"))) {
            // "perch" on its own only continues an ongoing contacts thread. Without that topic it
            // falls through.
            topic = "contatti";
            answer = "I contatti di fiducia sono le persone che hai scelto per gli avvisi. Il primo destinatario riceve la chiamata e gli SMS; il secondo gli SMS. Tocca Modifica contatti: inserisci i numeri delle persone che hai informato. Non chiamerò nessuno per effetto di questa conversazione.";
        } else if (q.contains("parola") || q.contains("codice") || q.contains("ricord")) {
            topic = "parola";
            answer = "La tua parola personale non viene letta ad alta voce. Per ricordarla puoi tornare alla pagina Protezione e toccare Mostra, oppure usare Esercita la parola: è una prova separata senza chiamate. In Voce e memoria puoi scegliere se adattare il riconoscimento alla tua voce.";
        } else if (q.contains("voce") || q.contains("parli") || q.contains("muta") || q.contains("silenz")) {
            topic = "voce";
            answer = "Puoi disattivare Assistente vocale in alto o nelle impostazioni. La voce della guida si fermerà. La protezione ha un comando separato. Durante il dialogo il rilevamento vocale di allarme è sospeso; chiudi questa pagina per riprenderlo, se era già attivo. Gli annunci usano il volume multimediale del telefono.";
        } else if (q.contains("attiv") || q.contains("stato") || q.contains("funzion") || q.contains("cadut") || q.contains("posizione")) {
            topic = "stato";
            // The caller's state text is placed first, followed directly by a space and the next
            // sentence.
            answer = state + " Per modificare una funzione usa i comandi dell'app. Posso spiegarti i passaggi: vuoi parlare dei permessi o dei contatti?";
        } else if (q.contains("ciao") || q.contains("buongiorno") || q.contains("buonasera") || q.contains("grazie")) {
            // A greeting does not change topic, so a later "sì" still follows the earlier thread.
            answer = "Ciao " + name + "sono l'assistente di H24-24. Ti accompagno con calma. Puoi chiedermi cosa è attivo, come autorizzare gli SMS o come impostare i contatti.";
        } else if (q.equals("sì") || q.equals("si") || q.equals("ok")) {
            if (topic.equals("supporto")) {
                answer = "Dimmi solo ciò che ti senti di condividere. Se parlare non è sicuro, puoi spegnere la voce e scrivere. Per aiuto concreto coinvolgi una persona fidata o un servizio competente: questa guida non monitora né interviene al posto loro.";
            } else {
                answer = "Un passo alla volta. Tocca il comando relativo alla funzione che vuoi configurare, oppure chiedimi: quali permessi mancano?";
            }
        } else {
            answer = "Ti ascolto. In questa versione posso aiutarti con H24-24: permessi, contatti, parola personale e stato della protezione. Per una ricetta, un risultato sportivo o una conversazione libera, tocca Collega assistente Internet.";
        }
        // Every branch assigns answer, so last always holds what was just returned.
        last = answer;
        return answer;
    }

    /**
     * Forgets the current thread. Afterwards "ripeti" gets the introductory reply and "avanti" no
     * longer continues permissions.
     */
    void clear() {
        topic = "";
        last = "";
    }
}
