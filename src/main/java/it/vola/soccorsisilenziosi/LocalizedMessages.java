/*
 * Builds alert and position-update texts by passing the fixed sentence fragments and the detection
 * reason through a caller-supplied translation function. The person info, the position text and
 * the update count are inserted untranslated.
 */
package it.vola.soccorsisilenziosi;

import java.util.function.Function;

final class LocalizedMessages
{
    private LocalizedMessages(){}

    /**
     * Defaults codice to true, so the detection sentence includes the voice-code fragment.
     */
    static String alarm(Function<String, String> translate, String info, String motivo, String posizione)
    {
        return alarm(translate, info, motivo, posizione, true);
    }

    static String alarm(Function<String, String> translate, String info, String motivo, String posizione, boolean codice)
    {
        return translate.apply("PROVA H24-24. La persona ") + info
                + translate.apply(codice
                ? " è in pericolo. Rilevamento: codice vocale e "
                : " è in pericolo. Rilevamento: ")
                + translate.apply(motivo) + ". " + posizione;
    }

    static String position(Function<String, String> translate, String info, int count, String posizione)
    {
        return translate.apply("PROVA H24-24. La persona ") + info
                + translate.apply(" è in pericolo. Aggiornamento posizione ")
                + count + ". " + posizione;
    }
}
