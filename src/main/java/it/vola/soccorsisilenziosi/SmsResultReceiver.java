/*
 * Records the radio result of one SMS part under its channel and recipient, and writes the send's
 * status once every expected part has reported.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.util.HashSet;
import java.util.Set;

/** Counts the radio's result for each part of an alarm or position SMS. */
public final class SmsResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Keys are prefixed per send: channel alarm with recipient 1 gives smsEvent and smsDone,
        // and position with recipient 2 gives positionSms2Event.
        String p = RecipientPlan.smsPrefix(intent.getStringExtra("channel"),
                intent.getIntExtra("recipient", 1));
        synchronized (SmsResultReceiver.class) {
            SharedPreferences prefs = Prefs.get(context);
            String event = intent.getStringExtra("event");
            // A result from an older send, whose event id no longer matches the stored one, is
            // dropped.
            if (event == null || !event.equals(prefs.getString(p + "Event", null))) return;
            // A set of part indexes, so a part reported twice counts only once.
            Set<String> done = new HashSet<>(prefs.getStringSet(p + "Done", new HashSet<>()));
            done.add(String.valueOf(intent.getIntExtra("part", 0)));
            int errors = prefs.getInt(p + "Errors", 0);
            if (getResultCode() != Activity.RESULT_OK) errors++;
            SharedPreferences.Editor edit = prefs.edit().putStringSet(p + "Done", done)
                    .putInt(p + "Errors", errors);
            // With Parts at 3 and one failed part, the third report writes the failure text with
            // that report's result code.
            if (done.size() >= prefs.getInt(p + "Parts", 1)) {
                edit.putString(p + "Status", errors == 0
                        ? "SMS inviato alla rete"
                        : "SMS non inviato: errore " + getResultCode());
            }
            edit.commit();
        }
    }
}
