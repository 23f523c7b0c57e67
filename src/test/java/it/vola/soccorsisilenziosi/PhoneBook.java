/*
 * Serves content queries from two static row lists. `query` picks the call-log list when the URI
 * authority is exactly call_log, and the contact list for any other authority. It then builds a
 * MatrixCursor whose columns are exactly the requested projection, one row per stored map. Insert,
 * update, delete and getType change nothing and return null or 0.
 */
package it.vola.soccorsisilenziosi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The phone's own address book and call log for a test (Robolectric has neither): each answers
 * with the columns asked for, from the rows a test puts in.
 */
public final class PhoneBook extends ContentProvider {
    /**
     * Rows for any authority other than call_log. Each map goes from column name to value. The
     * list is static, so every instance of the provider shares it and it persists between queries.
     */
    static final java.util.List<java.util.Map<String, Object>> CONTACTS = new java.util.ArrayList<>();
    /**
     * Rows returned when the URI authority is call_log.
     */
    static final java.util.List<java.util.Map<String, Object>> CALLS = new java.util.ArrayList<>();

    @Override public boolean onCreate() {
        return true;
    }

    /**
     * Selection, arguments and sort order are ignored: every row of the chosen list comes back in
     * insertion order. The projection must not be null, since its length sizes each row.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        boolean calls = "call_log".equals(uri.getAuthority());
        MatrixCursor cursor = new MatrixCursor(projection);
        for (java.util.Map<String, Object> row : calls ? CALLS : CONTACTS) {
            Object[] values = new Object[projection.length];
            // A column the row lacks reads as the Integer 0. For example, projection {name, type}
            // over a row holding only name yields [name, 0].
            for (int i = 0; i < projection.length; i++) values[i] = row.getOrDefault(projection[i], 0);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
