/*
 * Rewrites short questions about a listed club's latest result into the fixed query "latest
 * football score for" followed by the club's display name, and returns any other input unchanged.
 * The text is lower-cased, stripped of accents and punctuation, and has its spaces collapsed. It
 * is then matched against a multilingual pattern with the club after the result words, or failing
 * that before them, and the captured club text must equal a listed alias exactly.
 */
package it.vola.soccorsisilenziosi;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FootballQuestion {
    /**
     * Each row holds the display name, then pipe-separated aliases in folded form. Aliases are
     * compared whole, so "inter milan" maps to Inter, not Milan.
     */
    private static final String[][] CLUBS = {
        {"Arsenal", "arsenal"}, {"Chelsea", "chelsea"}, {"Liverpool", "liverpool"},
        {"Manchester City", "manchester city|man city"}, {"Manchester United", "manchester united|man united"},
        {"Real Madrid", "real madrid"}, {"Barcelona", "barcelona|barcellona|barcelone|barca"},
        {"Juventus", "juventus|juve"}, {"Inter", "inter|inter milan|inter de milan|internazionale"},
        {"Milan", "milan|ac milan"}, {"Napoli", "napoli|naples"}, {"Roma", "roma|as roma|as rome"},
        {"Bayern Munich", "bayern munich|bayern munchen|bayern monaco|bayern"}, {"PSG", "psg|paris saint germain"}};
    /**
     * Group 1 is the club. Before it come an optional lead-in, then a result word or a how-did
     * phrase, then an optional match word, preposition and article. The lazy capture lets a
     * trailing verb such as "do" fall outside the name, so "how did juve do" captures "juve".
     */
    private static final Pattern BEFORE_CLUB = Pattern.compile("^(?:(?:mi dici|dimmi|"
            + "sai|puoi dirmi|qual e|tell me|what is|what was|quel est|dime|cual es|"
            + "qual foi|qual e|mostra me) )?(?:(?:l |il |la |le |el |o |the |das |"
            + "der )?(?:ultimo risultato|risultato|punteggio|latest score|latest result|"
            + "score|dernier resultat|resultat|ergebnis|letzte ergebnis|letztes ergebnis|"
            + "endstand|ultimo resultado|resultado|placar)|(?:com e (?:andata|finita)|"
            + "come e (?:andata|finita)|quanto ha fatto|come ha giocato|how did|did|"
            + "comment a joue|combien a fait|wie hat|wie spielte|como (?:quedo|salio|"
            + "ficou|jogou)|quanto ficou))(?: (?:la |l |el |o |le |the )?"
            + "(?:partita|match|juego|partido|jogo))?(?: (?:di|del|dell|della|de|du|des|"
            + "of|for|von|do|da))?(?: (?:il|l|la|le|el|o|the|a))? (.+?)(?:"
            + " (?:do|play|win|joue|gespielt|abgeschnitten))?$");
    private static final Pattern AFTER_CLUB = Pattern.compile("^(.+?) (?:latest score|"
            + "last score|score|risultato|resultat|ergebnis|resultado|placar)$");
    private static final Pattern DIACRITICS = Pattern.compile("\\p{M}+");
    private static final Pattern PUNCTUATION = Pattern.compile("[’'?¿!¡.,–—-]+");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    static String forGateway(String input) {
        // Input longer than 140 characters or spanning lines is passed through untouched.
        if (input.length() > 140 || input.indexOf('\n') >= 0) return input;
        String folded = Normalizer.normalize(
                input.toLowerCase(java.util.Locale.ROOT), Normalizer.Form.NFD);
        folded = DIACRITICS.matcher(folded).replaceAll("");
        folded = PUNCTUATION.matcher(folded).replaceAll(" ");
        folded = WHITESPACE.matcher(folded).replaceAll(" ").trim();
        // For example "Qual è l'ultimo risultato della Juve?" folds to "qual e l ultimo risultato
        // della juve", captures "juve" and becomes "latest football score for Juventus".
        Matcher recognised = BEFORE_CLUB.matcher(folded);
        // The club-first form is tried only when the other fails; for example "napoli risultato"
        // captures "napoli".
        if (!recognised.matches()) recognised = AFTER_CLUB.matcher(folded);
        if (!recognised.matches()) return input;
        for (String[] club : CLUBS) for (String name : club[1].split("\\|")) {
            if (name.equals(recognised.group(1)))
                return "latest football score for " + club[0];
        }
        return input;
    }

    private FootballQuestion() { }
}
