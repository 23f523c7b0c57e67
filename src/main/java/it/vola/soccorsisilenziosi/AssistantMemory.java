package it.vola.soccorsisilenziosi;

import android.content.Context;

import org.json.JSONObject;

/** The situation note the user lets the assistant remember, kept encrypted. */
final class AssistantMemory {
    static final int LIMIT = 300;

    private AssistantMemory() {
    }

    static String situation(Context context) {
        try {
            if (!AssistantVault.present(context, AssistantVault.Slot.SITUATION)) return "";
            return AssistantVault.read(context, AssistantVault.Slot.SITUATION).optString("situation", "");
        } catch (Exception e) {
            return "";
        }
    }

    static void saveSituation(Context context, String text) throws Exception {
        String note = text == null ? "" : text.trim();
        if (note.length() > LIMIT) note = note.substring(0, LIMIT).trim();
        if (note.isEmpty()) AssistantVault.clear(context, AssistantVault.Slot.SITUATION);
        else AssistantVault.write(context, AssistantVault.Slot.SITUATION,
                new JSONObject().put("situation", note));
    }
}
