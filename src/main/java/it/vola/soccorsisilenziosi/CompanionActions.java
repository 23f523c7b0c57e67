/*
 * Reads a user's message and decides which on-screen action to offer. offerStandby, webKind and
 * yes each run CompanionSetup.norm first and then search the result with fixed regular
 * expressions. The patterns are written in lowercase and mostly without accents, so they only work
 * on that normalized form. offerStandby checks a negation veto before the danger and command
 * patterns. webKind checks news before a general web lookup. terms works on the raw text and
 * strips a leading search request. The string constants are the Italian labels and explanations
 * shown next to these actions.
 */
package it.vola.soccorsisilenziosi;

import java.util.regex.Pattern;

/** Deterministic access to the standby mode, and consent for web and news searches. */
final class CompanionActions {
    static final String SETUP = "Completa la configurazione della protezione";
    static final String READY = "In attesa della parola segreta";
    static final String STOP = "Esci dall’attesa";
    static final String TERMS = "Parole da cercare";
    static final String WEB = "Cerca su Internet";
    static final String NEWS = "Ultime notizie";
    static final String CONFIRM = "Metti in attesa";
    static final String STANDBY = "Attendi la parola segreta";
    static final String STARTING = "Avvio dell’ascolto della parola segreta…";
    static final String NO_AUDIO = "Per parlare in questa lingua durante l’attesa, usa la lingua di ascolto della protezione. Puoi sempre scrivere.";
    static final String EXPLAIN = "Il telefono aspetterà la tua parola segreta. Puoi continuare a parlare. Pronunciala in una pausa della voce di Amico H24. Fino al codice, le frasi di aiuto e le cadute da sole non avviano l’allarme.";
    static final String PRIVATE_WORD = "La parola segreta si pronuncia ad alta voce durante l’attesa.";
    static final String SHARE = "Controlla le parole da inviare ai servizi di ricerca. Puoi modificarle prima di cercare.";
    static final String DISCREET = "Se ti senti in imbarazzo o in pericolo, puoi parlare con Amico H24 del più e del meno, come se fossi al telefono. Per mettere la protezione in attesa della parola segreta, chiedilo ad Amico H24 e conferma sullo schermo.";

    /**
     * Danger phrases in several languages, matched with find() anywhere in the message. For
     * example, "oggi mi sento seguita al lavoro" matches on "mi sento seguita".
     */
    private static final Pattern DANGER = Pattern.compile(
        "mi sento in pericolo|sono in pericolo|ho paura(?:\\b| per la mia sicurezza)|"
            + "mi sento (?:seguit[ao]|osservat[ao]|controllat[ao]|spiat[ao]|minacciat[ao])|"
            + "(?:qualcuno|una persona|un uomo|una donna) mi (?:segue|osserva|controlla|spia|minaccia)|"
            + "mi stanno (?:seguendo|osservando|controllando|spiando|minacciando)|"
            + "i feel unsafe|i (?:am|'m) (?:in danger|afraid|being followed|being watched)|"
            + "someone is (?:following|watching) me|"
            + "je (?:suis|me sens) en danger|je suis (?:suivi|suivie|observe|observee)|"
            + "ich (?:bin in gefahr|fuhle mich bedroht|werde verfolgt|werde beobachtet)|"
            + "(?:estoy|estou|me siento) (?:en|em) (?:peligro|perigo)|"
            + "me (?:siguen|observan)|sunt in pericol|jestem w niebezpieczenstwie|"
            + "я (?:в опасности|у небезпеці|в небезпеці)|"
            + "انا في خطر|اشعر بالخطر|我有危险|我感到危险");

    /**
     * A verb stem, then up to 55 characters, then an alarm or protection term. For example, "puoi
     * attivare l'allarme" matches "attiv", then "are l'", then "allarm". The dot does not cross
     * line breaks, so both parts must sit on one line.
     */
    private static final Pattern COMMAND = Pattern.compile(
        "(?:attiv|metti|metter|prepar|avvi|aspetta|aspetti|attend|stand.?by|activat|enable|arm |wait for|"
            + "mets|attend|aktivier|warte|esper|activ|porn|asteapt|wlacz|czekaj|"
            + "включ|чекай|жди|\u0641\u0639\u0651\u0644|فعل|انتظر|启动|开启|等待)"
            + ".{0,55}"
            + "(?:allarm|protez|parola segreta|alarm|protec|secret word|mot secret|schutz|schlusselwort|"
            + "palabra|palavra|protect|alarma|ochron|haslo|"
            + "тревог|защит|захист|слово|الحماية|الانذار|كلمة|保护|警报|暗号|口令)");

    /**
     * A negation word followed within 28 characters by a command term, such as "non attivare
     * l'allarme", or directly by a danger term, such as "non ho paura" or "not in danger". A
     * negation in an earlier clause, as in "non so, mi sento seguita", leaves the danger standing.
     */
    private static final Pattern NEGATIVE = Pattern.compile(
        "\\b(?:non|not|never|pas|nicht|no|nao|nu|nie|не)\\b(?:.{0,28}(?:attiv|alarm|activ|protec|metti)"
            + "| (?:mi |в |у )?(?:ho paura|sono in pericolo|sent|in danger|feel|en danger|in gefahr|небезпеці|опасности))"
            + "|لا (?:تفعل|اشعر)|不要|没有危险");

    /**
     * Checked before LOOKUP in webKind, so a message that matches both is treated as news.
     */
    private static final Pattern NEWS_INTENT = Pattern.compile(
        "notizi|cronaca|attualita|cosa (?:succede|e successo|sta succedendo)|news|headlines|"
            + "what.s happening|actualit|nachrichten|noticias|stiri|wiadomosci|"
            + "новост|новин|اخبار|新闻|消息");

    /**
     * Generic search verbs plus topics that need live data, such as weather, prices, opening hours
     * and match results. Any one hit makes webKind return "web".
     */
    private static final Pattern LOOKUP = Pattern.compile(
        "\\bcerca(?:re|mi)?\\b|cercami|cercalo|cercala|cercami informazioni|"
            + "trova(?:mi)? (?:informazioni|il prezzo|gli orari)|"
            + "su internet|sul web|in internet|in rete|online|meteo|che tempo|"
            + "orari di apertura|prezzo attuale|(?:guarda|controlla|verifica) (?:online|in rete)|"
            + "aggiornat|in tempo reale|che tempo (?:fa|fara)|previsioni|"
            + "a quanto (?:quota|ammonta)|quanto (?:costa|vale) oggi|"
            + "orari di oggi|ultimo aggiornamento|chi (?:e|ha vinto) (?:oggi|ora)|"
            + "current price|weather (?:in|forecast)|latest (?:release|update)|"
            + "m[eé]t[eé]o|pronostico del tiempo|"
            + "risultat.{0,22}(?:partit|calcio|juve|inter|milan|napoli)|"
            + "quanto ha fatto|(?:com.e|come (?:e|è)) (?:finit|andat)|"
            + "(?:football|match|latest) (?:score|result)|"
            + "search|look up|browse|recherch|sur internet|such im|suche im|busca|pesquis|"
            + "cauta|szukaj|"
            + "поищи|найди|пошук|"
            + "ابحث|搜索|上网查");

    private CompanionActions() { }

    /**
     * The negation test runs first and vetoes both the danger and command matches. For example,
     * "non attivare l'allarme" matches COMMAND, but NEGATIVE finds "non" followed within 28
     * characters by "attiv", so the result is false.
     */
    static boolean offerStandby(String text) {
        String q = CompanionSetup.norm(text);
        if (NEGATIVE.matcher(q).find()) return false;
        return DANGER.matcher(q).find() || COMMAND.matcher(q).find();
    }

    /** @return news, web or an empty string. */
    static String webKind(String text) {
        // News wins over web. For example, "cerca le ultime notizie" matches both patterns and
        // returns "news".
        String q = CompanionSetup.norm(text);
        if (NEWS_INTENT.matcher(q).find()) return "news";
        return LOOKUP.matcher(q).find() ? "web" : "";
    }

    static boolean yes(String text) {
        // Trailing runs of "?", "!" or "." are removed, then the whole string must equal one
        // listed word. For example, "confermo." becomes "confermo" and passes, while "si grazie"
        // fails.
        String q = CompanionSetup.norm(text).trim().replaceAll("[?!.]+$", "");
        return q.matches("si|confermo|yes|confirm|oui|je confirme|ja|bestatigen|confirmo|"
            + "sim|da|confirm|tak|potwierdzam|так|да|подтверждаю|نعم|موافق|是|确认|好的");
    }

    /**
     * Works on the original text, case-insensitively, and removes at most one leading request. For
     * example, "Per favore cerca su internet orari museo" becomes "orari museo".
     */
    static String terms(String text) {
        String clean = text.replaceFirst(
                "(?iu)^\\s*(?:(?:mi |puoi |potresti |per favore )*"
                + "(?:cerca per me|cerca(?:re)?|cercami|cercare|cercami)"
                + "(?: (?:su internet|sul web|online|in rete))?\\s+"
                + "|(?:search (?:the web )?for|look up)\\s+)", "")
                .trim();
        // Caps the query at 160 UTF-16 characters and cuts longer ones without looking at word
        // boundaries.
        return clean.length() > 160 ? clean.substring(0, 160) : clean;
    }
}
