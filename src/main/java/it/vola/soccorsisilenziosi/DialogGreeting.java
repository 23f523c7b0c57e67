/*
 * Answers three bare Italian greetings with a fixed local reply object and returns null in every
 * other case. A null result tells the caller to handle the message its usual way.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Saluti brevi risposti localmente, senza ricerca web. */
final class DialogGreeting {

    /**
     * Restituisce una risposta completa solo per saluti italiani privi di allegati.
     */
    static JSONObject local(Context context, String message,
                            JSONArray attachments, BooleanSupplier network) throws JSONException {
        // The method returns null for a null message, any attachment, an app language other than
        // Italian, or a network supplier that reports false.
        if (message == null || (attachments != null && attachments.length() > 0)
                || !"it".equals(L10n.language(context)) || !network.getAsBoolean()) return null;
        // A trailing run of "!", "." or spaces is removed, so "Ciao!!" becomes "ciao", while "ciao
        // a tutti" falls to the default case.
        String normalized = message.trim().toLowerCase(Locale.ITALIAN)
                .replaceFirst("[!. ]+$", "");
        String reply = switch (normalized) {
            case "buongiorno" -> "Buongiorno! Come va?";
            case "buonasera" -> "Buonasera! Come va?";
            case "ciao" -> "Ciao! Come va?";
            default -> null;
        };
        // The object has the same fields as a full reply: reply text, provider tag, liveFacts with
        // searched false, and an empty sources list.
        return reply == null ? null : new JSONObject()
                .put("reply", reply)
                .put("provider", "h24-dialogo-locale")
                .put("liveFacts", new JSONObject().put("searched", false))
                .put("sources", new JSONArray());
    }
}
