/*
 * Loads phone rows from either the contacts provider or the call log into PhoneEntry lists, and
 * writes back a contact's starred flag or deletes one call-log row. Each operation first checks
 * its runtime permission, and call-log reads and deletes also require the dialer role through
 * PhoneRole. Reads do not throw on provider or permission failures: they return a Result holding
 * an Italian user-facing message, or an empty message plus a limited flag when rows were cut off.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

final class PhoneData {
    private PhoneData() {}

    static Result read(Context context, boolean contacts, String query) {
        return read(context, contacts, query, false);
    }

    /**
     * favoritesOnly means starred contacts for the address book but missed calls for the call log.
     * The contacts provider filters by query itself, while call rows are filtered in memory
     * through PhoneEntry.matches.
     */
    static Result read(
            Context context, boolean contacts, String query, boolean favoritesOnly) {
        String permission = contacts
                ? Manifest.permission.READ_CONTACTS : Manifest.permission.READ_CALL_LOG;
        // Contacts need only READ_CONTACTS, but a granted READ_CALL_LOG without the dialer role
        // still returns the access message.
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                || (!contacts && !PhoneRole.held(context))) {
            return new Result(
                    Collections.emptyList(),
                    "Accesso non disponibile. Verifica i permessi.", false);
        }
        List<PhoneEntry> entries = new ArrayList<>();
        boolean limited = false;
        try {
            if (contacts) {
                // A blank query lists every phone row; otherwise the trimmed, URI-encoded text
                // goes into the provider's filter URI.
                Uri uri = query.trim().isEmpty()
                        ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                        : Uri.withAppendedPath(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                                Uri.encode(query.trim()));
                String[] projection = {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.STARRED
                };
                // Column indexes used below follow the projection order: 0 name, 1 number, 2 type,
                // 3 label, 4 contact id, 5 starred.
                try (Cursor cursor = context.getContentResolver().query(uri, projection,
                        favoritesOnly
                                ? ContactsContract.CommonDataKinds.Phone.STARRED + "=1" : null,
                        null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                                + " COLLATE LOCALIZED ASC")) {
                    if (cursor == null) {
                        return new Result(entries, "Rubrica non disponibile. Riprova.", false);
                    }
                    java.util.Set<String> seen = new HashSet<>();
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(4);
                        String number = cursor.getString(1);
                        // Skip the same number listed more than once for one contact.
                        String key = id + "\0" + PhoneEntry.dialable(number);
                        // Because the key uses the dialable form, "+39 02 123" and "+3902123" on
                        // the same contact collide, while one number shared by two contacts is
                        // kept twice.
                        if (!seen.add(key)) continue;
                        // The cap counts unique rows: the 1001st distinct row sets limited and
                        // stops reading.
                        if (entries.size() >= 1000) {
                            limited = true;
                            break;
                        }
                        String label = String.valueOf(
                                ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                        context.getResources(), cursor.getInt(2),
                                        cursor.getString(3)));
                        entries.add(new PhoneEntry(cursor.getString(0), number, label,
                                0L, 0, true, id, 0L, 0L, cursor.getInt(5) != 0));
                    }
                }
            } else {
                // The limit parameter asks the provider for at most 200 rows, and the loop below
                // enforces the same cap itself.
                Uri uri = android.provider.CallLog.Calls.CONTENT_URI.buildUpon()
                        .appendQueryParameter("limit", "200").build();
                String[] projection = {
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.DATE,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.NUMBER_PRESENTATION,
                        CallLog.Calls._ID,
                        CallLog.Calls.DURATION
                };
                try (Cursor cursor = context.getContentResolver().query(uri, projection,
                        favoritesOnly ? CallLog.Calls.TYPE + "=?" : null,
                        favoritesOnly ? new String[] {String.valueOf(CallLog.Calls.MISSED_TYPE)}
                                : null, CallLog.Calls.DEFAULT_SORT_ORDER)) {
                    if (cursor == null) {
                        return new Result(entries,
                                "Registro chiamate non disponibile. Riprova.", false);
                    }
                    int scanned = 0;
                    while (cursor.moveToNext()) {
                        // Post-increment lets rows 1 to 200 through and trips on the 201st, so a
                        // provider returning more still yields at most 200 scanned rows.
                        if (scanned++ >= 200) {
                            limited = true;
                            break;
                        }
                        // Withheld numbers keep date, type and ids but get blank name and number
                        // and allowed false, so canCall rejects them and only an empty query
                        // matches them.
                        boolean accessible =
                                cursor.getInt(4) == CallLog.Calls.PRESENTATION_ALLOWED;
                        PhoneEntry entry = new PhoneEntry(
                                accessible ? cursor.getString(0) : "",
                                accessible ? cursor.getString(1) : "",
                                "", cursor.getLong(2), cursor.getInt(3), accessible,
                                0L, cursor.getLong(5), cursor.getLong(6), false);
                        // Filtering runs after the 200-row cap, so a matching call older than the
                        // first 200 rows is never returned.
                        if (entry.matches(query)) entries.add(entry);
                    }
                    // A run ending at exactly 200 rows is also marked limited, since the provider
                    // limit may have hidden more; 150 rows leaves it false.
                    if (!limited && scanned >= 200) limited = true;
                }
            }
        } catch (SecurityException exception) {
            // A permission revoked after the check lands here; this catch must precede its
            // superclass RuntimeException.
            return new Result(Collections.emptyList(),
                    "Accesso revocato. Consenti il permesso nelle impostazioni.", false);
        } catch (RuntimeException exception) {
            return new Result(Collections.emptyList(),
                    contacts ? "Rubrica non disponibile. Riprova."
                            : "Registro chiamate non disponibile. Riprova.", false);
        }
        return new Result(entries, "", limited);
    }

    // Sets or clears the starred flag of a contact; returns false without the
    // permission or when nothing was updated.
    static boolean favorite(Context context, long contactId, boolean value) {
        // Ids of zero or below are rejected, matching the 0 that call-log rows carry for
        // contactId.
        if (contactId <= 0
                || context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return false;
        try {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.STARRED, value ? 1 : 0);
            Uri uri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);
            // The flag is written on the aggregated contact, and any runtime failure reads as
            // false.
            return context.getContentResolver().update(uri, values, null, null) > 0;
        } catch (RuntimeException exception) { return false; }
    }

    // Deletes a single call-log entry, only while this app holds the dialer role.
    static boolean deleteCall(Context context, long id) {
        if (id <= 0 || !PhoneRole.held(context)
                || context.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) return false;
        try {
            Uri uri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
            // True only when exactly one row was deleted, so an id already gone gives false.
            return context.getContentResolver().delete(uri, null, null) == 1;
        } catch (RuntimeException exception) { return false; }
    }

    /**
     * On failure rows is empty, limited is false and error holds the message; on success error is
     * an empty string.
     */
    static final class Result {
        final List<PhoneEntry> rows;
        final String error;
        final boolean limited;
        Result(List<PhoneEntry> rows, String error, boolean limited) {
            this.rows = rows;
            this.error = error;
            this.limited = limited;
        }
    }
}
