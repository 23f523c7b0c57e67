/*
 * Classifies free-text requests in any of the supported languages into a setup topic and decides
 * whether they ask to see pictures. Text is normalised with norm and matched against keyword
 * patterns written in accent-free lowercase. topic returns the first concrete topic whose keywords
 * appear, and request combines negation, visual, show and setup cues with the topic currently
 * displayed, so that short follow-ups keep that topic.
 */
package it.vola.soccorsisilenziosi;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Language-neutral setup request parsing and topic continuity. */
final class CompanionSetup {
    /** Normalised visual cues in each supported language. */
    private static final Pattern VISUAL = Pattern.compile(
            "fot[oa]|foto|poza|photos?|pictures?|images?|immagin|imagin|imagen|imagem|imagens|imagen"
            + "|bilder|bild|screenshots?|screen ?shots?|schermat|captur|billede|zdjec|obraz"
            + "|\\u0437\\u043e\\u0431\\u0440\\u0430\\u0436|\\u0444\\u043e\\u0442\\u043e|\\u043a\\u0430\\u0440\\u0442\\u0438\\u043d"
            + "|\\u0441\\u043a\\u0440\\u0438\\u043d|\\u0441\\u043d\\u0438\\u043c[\\u043e\\u0430]|\\u044d\\u043a\\u0440\\u0430\\u043d"
            + "|\\u0635\\u0648\\u0631|\\u0635\\u0648\\u0631\\u0629|\\u0644\\u0642\\u0637\\u0629"
            + "|\\u622a\\u56fe|\\u56fe\\u7247|\\u56fe\\u793a|\\u7167\\u7247");
    /**
     * Show verbs; in request a show verb without a visual noun counts only when a concrete topic
     * or a setup word is also present.
     */
    private static final Pattern SHOW = Pattern.compile(
            "mostra|fammi vedere|show me|montre|montr[ez]|zeig|muestra|ensena|mostre|mostra|arata|pokaz"
            + "|\\u043f\\u043e\\u043a\\u0430\\u0436|\\u043f\\u043e\\u043a\\u0430\\u0437\\u044b|\\u043f\\u043e\\u043a\\u0430\\u0436\\u0438"
            + "|\\u0623\\u0631\\u0646\\u064a|\\u0627\\u0631\\u0646\\u064a|\\u0627\\u0639\\u0631\\u0636|\\u0648\\u0631\\u064a\\u0646\\u064a"
            + "|\\u7ed9\\u6211\\u770b|\\u770b\\u770b|\\u6f14\\u793a");
    /**
     * Setup and settings words; a match turns an otherwise topic-less request into MENU.
     */
    private static final Pattern SETUP = Pattern.compile(
            "configur|impost|set ?up|settings|setup|reglag|parametr|einricht|einstellung|ajust|definic|setari|ustaw"
            + "|\\u043d\\u0430\\u043b\\u0430\\u0448\\u0442|\\u043d\\u0430\\u0441\\u0442\\u0440\\u043e|\\u043d\\u0430\\u0441\\u0442\\u0440\\u043e\\u0439"
            + "|\\u0627\\u0639\\u062f\\u0627\\u062f|\\u0625\\u0639\\u062f\\u0627\\u062f|\\u062a\\u0647\\u064a\\u0626|\\u914d\\u7f6e|\\u8bbe\\u7f6e");
    /** A bare visual noun, optionally preceded by an article. */
    private static final Pattern GENERIC_VISUAL = Pattern.compile(
            "(?:(?:solo |le |una |the |some |les |des |die |las |as |os |te |\\u044d\\u0442\\u0438 )?"
            + "(?:foto|photos?|images?|imagenes|imagens|imagini|bilder|zdjecia|\\u0444\\u043e\\u0442\\u043e"
            + "|\\u0441\\u043d\\u0438\\u043c\\u043a\\u0438|\\u0635\\u0648\\u0631|\\u56fe\\u7247|\\u7167\\u7247|\\u622a\\u56fe))"
            + "[?!. ]*");
    /** Follow-up language about the currently displayed sequence. */
    private static final Pattern REFERENCE = Pattern.compile(
            "\\u0643\\u064a\\u0641|\\u0647\\u0630\\u0647|\\u0630\\u0644\\u0643|\\u0627\\u0644\\u062e\\u0637\\u0648\\u0627\\u062a"
            + "|passagg|passos|pasos|steps|etapes|schritte|pasi|kroki|\\u043a\\u0440\\u043e\\u043a|\\u0448\\u0430\\u0433"
            + "|\\u6b65\\u9aa4|\\u5982\\u4f55|how|come si|comment|como|jak|cum ");
    /** Short requests to see the pictures of the guide already on screen. */
    private static final Pattern EXISTING_GUIDE = Pattern.compile(
            "mostrami (?:le |una )?(?:foto|immagini)|fammi vedere (?:le )?(?:foto|immagini)"
            + "|show me (?:the )?(?:photos|images|pictures)|montre.moi les (?:photos|images)");

    /**
     * MENU is the fallback for text naming no concrete topic, and request also returns it for a
     * general picture or setup request.
     */
    enum Topic { MENU, PERMISSIONS, SMS, MIC, LOCATION, CONTACTS, WORD, LANGUAGE }

    /** Strips accents and lowercases; non-Latin scripts remain intact. */
    static String norm(String text) {
        // Example: "Perché" becomes "perche". Marks are dropped after NFD decomposition, and ROOT
        // avoids locale-specific lowercasing. Polish ł, which does not decompose, becomes l.
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replace('\u0142', 'l');
    }

    /** Concrete topic named by text in any selected language. */
    static Topic topic(String text) {
        // Checks run in a fixed order and the first match wins, so text naming both SMS and
        // location gives SMS, and text matching none gives MENU. Each test wraps the keywords in
        // (?s) and .* so it acts as a substring search across line breaks.
        String value = norm(text);
        // The word boundaries keep sms from matching inside a longer Latin word.
        if (value.matches("(?s).*(?:\\bsms\\b|\\u77ed\\u4fe1|\\u0627\\u0644\\u0631\\u0633\\u0627[\\u0626\\u064a]\\u0644 "
                + "\\u0627\\u0644\\u0646\\u0635\\u064a\\u0629|\\u0441\\u043c\\u0441|\\u0435\\u0441\\u0435\\u043c\\u0435\\u0441).*")) {
            return Topic.SMS;
        }
        if (value.matches("(?s).*(?:microfon|microphon|mikrofon|\\bmic\\b|\\u043c\\u0438\\u043a\\u0440\\u043e\\u0444\\u043e\\u043d|"
                + "\\u043c\\u0456\\u043a\\u0440\\u043e\\u0444\\u043e\\u043d|\\u0645\\u064a\\u0643\\u0631\\u0648\\u0641\\u0648\\u0646"
                + "|\\u9ea6\\u514b\\u98ce|\\u8bdd\\u7b52).*")) return Topic.MIC;
        // Stems such as posizion or locati cover inflected forms; gps must stand alone as a word.
        if (value.matches("(?s).*(?:posizion|position|localiza|localisa|location|standort|locati|lokaliz"
                + "|\\u0433\\u0435\\u043e\\u043b\\u043e\\u043a|\\u043c\\u0435\\u0441\\u0442\\u043e\\u043f\\u043e\\u043b\\u043e\\u0436"
                + "|\\u043c\\u0456\\u0441\\u0446\\u0435\\u043f\\u0435\\u0440\\u0435\\u0431|\\u0645\\u0648\\u0642\\u0639"
                + "|\\u5b9a\\u4f4d|\\u4f4d\\u7f6e|\\bgps\\b).*")) return Topic.LOCATION;
        if (value.matches("(?s).*(?:contatt|contact|kontakt|\\u043a\\u043e\\u043d\\u0442\\u0430\\u043a\\u0442|"
                + "\\u062c\\u0647\\u0627\\u062a \\u0627\\u0644\\u0627\\u062a\\u0635\\u0627\\u0644|\\u8054\\u7cfb\\u4eba).*"))
            return Topic.CONTACTS;
        if (value.matches("(?s).*(?:parola|keyword|code ?word|mot de passe|mot personnel|schlusselwort|kennwort|palabr"
                + "|palavra|cuvant|haslo|\\u0441\\u043b\\u043e\\u0432\\u043e|\\u0643\\u0644\\u0645\\u0629"
                + "|\\u5173\\u952e\\u8bcd|\\u53e3\\u4ee4).*")) return Topic.WORD;
        if (value.matches("(?s).*(?:lingu|langu|sprach|idioma|limba|jezyk|\\u043c\\u043e\\u0432[\\u0430\\u0443\\u0438]"
                + "|\\u044f\\u0437\\u044b\\u043a|\\u0644\\u063a\\u0629|\\u0627\\u0644\\u0644\\u063a\\u0629"
                + "|\\u8bed\\u8a00).*")) return Topic.LANGUAGE;
        // Permissions come last, so "permesso del microfono" gives MIC rather than PERMISSIONS.
        if (value.matches("(?s).*(?:permess|autoriz|autoris|permission|berechtig|zulassung|permiso|permisso|uprawn"
                + "|\\u0440\\u0430\\u0437\\u0440\\u0435\\u0448|\\u0434\\u043e\\u0437\\u0432\\u043e\\u043b"
                + "|\\u0627\\u0630\\u0648\\u0646\\u0627\\u062a|\\u0635\\u0644\\u0627\\u062d\\u064a\\u0627\\u062a"
                + "|\\u6743\\u9650).*")) return Topic.PERMISSIONS;
        return Topic.MENU;
    }

    /** Topic of an explicit request to see pictures or setup, or null when there is none. */
    static Topic request(String text, Topic current) {
        // Leading inverted Spanish marks are removed, so an opening ¿ or ¡ does not stop the
        // anchored full-string matches below.
        String value = norm(text).trim().replaceFirst("^[¿¡]+", "");
        // A negation word followed within 14 characters by a show verb cancels the request: "non
        // mostrare le foto" returns null before any topic is considered.
        if (value.matches("(?s).*(?:\\b(?:non|not|never|nicht|pas|nunca|nie)\\b.{0,14}(?:mostr|show|zeig|montr|pokaz)"
                + "|\\u4e0d\\u8981.{0,5}(?:\\u770b|\\u5c55\\u793a)).*")) return null;
        // topic normalises the raw text itself, so the stripped marks make no difference here.
        Topic named = topic(text);
        // A request needs a visual noun, or a show verb together with a concrete topic or a setup
        // word; anything else returns null. Example: "show me the microphone" has no visual noun
        // but passes through SHOW with topic MIC, and MIC is returned below.
        if (!VISUAL.matcher(value).find() && !(SHOW.matcher(value).find()
                && (named != Topic.MENU || SETUP.matcher(value).find()))) return null;
        // A concrete topic named in the text takes priority over the topic currently shown.
        if (named != Topic.MENU) return named;
        // A setup word with no concrete topic means the general setup menu.
        if (SETUP.matcher(value).find()) return Topic.MENU;
        // Whole-sentence polite picture requests such as kannst du mir ein bild zeigen, matched
        // against the trimmed text and optionally followed by question or stop marks.
        boolean natural = value.trim().matches("(?:kannst du mir (?:bitte )?ein (?:bild|foto) zeigen"
                + "|zeig mir (?:bitte )?ein foto|(?:czy )?mozesz (?:mi pokazac|pokazac mi) (?:zdjecie|obraz)"
                + "|(?:poti sa )?imi arati o (?:poza|fotografie)"
                + "|(?:\\u043c\\u043e\\u0436\\u0435\\u0448\\u044c|\\u043c\\u043e\\u0436\\u0435\\u0448) "
                + "(?:\\u043c\\u043d\\u0435 |\\u043c\\u0435\\u043d\\u0456 )?"
                + "(?:\\u043f\\u043e\\u043a\\u0430\\u0437\\u0430\\u0442\\u044c|\\u043f\\u043e\\u043a\\u0430\\u0437\\u0430\\u0442\\u0438) "
                + "(?:\\u0444\\u043e\\u0442\\u043e|\\u0444\\u043e\\u0442\\u043e\\u0433\\u0440\\u0430\\u0444\\u0438\\u044e)"
                + "|(?:\\u043c\\u043e\\u0436\\u0435\\u0448\\u044c|\\u043c\\u043e\\u0436\\u0435\\u0448) "
                + "(?:\\u043f\\u043e\\u043a\\u0430\\u0437\\u0430\\u0442\\u044c|\\u043f\\u043e\\u043a\\u0430\\u0437\\u0430\\u0442\\u0438) "
                + "(?:\\u043c\\u043d\\u0435 |\\u043c\\u0435\\u043d\\u0456 )?"
                + "(?:\\u0444\\u043e\\u0442\\u043e|\\u0444\\u043e\\u0442\\u043e\\u0433\\u0440\\u0430\\u0444\\u0438\\u044e)"
                + "|\\u0647\\u0644 \\u064a\\u0645\\u0643\\u0646\\u0643 (?:\\u0627\\u0646 \\u062a\\u0631\\u064a\\u0646\\u064a"
                + "|\\u0639\\u0631\\u0636) \\u0635\\u0648\\u0631\\u0629"
                + "|(?:\\u53ef\\u4ee5|\\u80fd)(?:\\u7ed9\\u6211)?\\u770b(?:\\u4e00\\u5f20)?"
                + "(?:\\u7167\\u7247|\\u56fe\\u7247)(?:\\u5417)?)[?？؟!. ]*");
        // A request is a full-string match of one of four forms: a polite sentence, a verb with
        // optional articles and a picture noun, a bare picture noun with an optional article, or a
        // request for the guide's pictures with one final mark removed. Partial phrases such as
        // "photos of the steps" match none of them.
        boolean request = natural || PHOTO_REQUEST.matcher(value.trim()).matches()
                || GENERIC_VISUAL.matcher(value.trim()).matches()
                || EXISTING_GUIDE.matcher(value.trim().replaceAll("[?.!]$", "")).matches();
        // While a concrete topic is displayed, a picture request or a follow-up word keeps it.
        // Example: with current SMS, "photos of the steps" is not a request, but REFERENCE finds
        // steps, so SMS is returned; with current MENU the same text gives null.
        if (current != Topic.MENU && (request || REFERENCE.matcher(value).find())) return current;
        // With MENU displayed or no follow-up word, only a full request gives MENU.
        return request ? Topic.MENU : null;
    }

    /**
     * Matched whole against the trimmed normalised text: an optional polite lead-in and a show
     * verb, optional commas and spaces, any run of articles, one picture noun, then an optional
     * please and final marks. Example: "show me the photos" matches through show me, the article
     * the, and photos. Declared after request, it is still initialised with the class before
     * request can run.
     */
    private static final java.util.regex.Pattern PHOTO_REQUEST = java.util.regex.Pattern.compile(
        "(?:(?:puoi |potresti |mi puoi |mi potresti )?(?:farmi vedere|fammi vedere|vedere|mostrarmi|mostrami|mi mostri)"
        + "|(?:can |could |would )?(?:you )?(?:show me|i see)|(?:peux.tu |pouvez.vous |tu peux )?"
        + "(?:me montrer|montre.moi)|(?:kannst du |konnen sie )?(?:mir )?(?:zeig mir|zeige mir|ein bild zeigen)"
        + "|(?:puedes |podrias )?(?:mostrarme|muestrame|ensenarme)|(?:podes |pode )?(?:me mostrar|mostrar.me|mostre.me)"
        + "|(?:poti sa )?(?:imi arati|arata.mi)|(?:mozesz )?(?:mi pokazac|pokaz mi)"
        + "|(?:\\u043c\\u043e\\u0436\\u0435\\u0448\\u044c |\\u043c\\u043e\\u0436\\u0435\\u0448 )?"
        + "(?:\\u043f\\u043e\\u043a\\u0430\\u0437\\u0430\\u0442\\u044c|\\u043f\\u043e\\u043a\\u0430\\u0437\\u0430\\u0442\\u0438"
        + "|\\u043f\\u043e\\u043a\\u0430\\u0436\\u0438)(?: \\u043c\\u043d\\u0435| \\u043c\\u0435\\u043d\\u0456)?"
        + "|(?:\\u0647\\u0644 \\u064a\\u0645\\u0643\\u0646\\u0643 )?(?:\\u0627\\u0646 \\u062a\\u0631\\u064a\\u0646\\u064a"
        + "|\\u0639\\u0631\\u0636|\\u0627\\u0631\\u0646\\u064a|\\u0627\\u0639\\u0631\\u0636)"
        + "|(?:\\u53ef\\u4ee5|\\u80fd)?(?:\\u7ed9\\u6211)?(?:\\u770b|\\u770b\\u770b|\\u5c55\\u793a))[ ,]*"
        + "(?:(?:una?|un[ae]?|a|an|the|some|le|la|les|des|une|ein|ein[es]|das|die|las|as|uma|o|mi"
        + "|\\u043e\\u0434\\u043d\\u0443|\\u043c\\u043d\\u0435|\\u4e00\\u5f20|\\u4e00\\u4e2a) *)*"
        + "(?:fot[oi]|photos?|pictures?|images?|immagin[ei]|imagini|imagem|imagens?|imagenes|bild(?:er)?"
        + "|screenshots?|captur[ae]s?|zdjec(?:ie|ia)"
        + "|\\u0444\\u043e\\u0442\\u043e|\\u043a\\u0430\\u0440\\u0442\\u0438\\u043d\\u043a[\\u0430\\u0443\\u0438]"
        + "|\\u0441\\u043d\\u0438\\u043c\\u043e\\u043a|\\u0635\\u0648\\u0631\\u0629|\\u0635\\u0648\\u0631"
        + "|\\u7167\\u7247|\\u56fe\\u7247|\\u622a\\u56fe)"
        + "(?: +(per favore|please|s.il te plait|bitte|por favor))?[?？!. ]*");

    /**
     * Static helpers only; no instances are created.
     */
    private CompanionSetup() { }
}
