/*
 * Immutable row shared by contact and call-log results, normalising nulls and negative ids on
 * construction and offering number cleanup, dialability checks and text search.
 */
package it.vola.soccorsisilenziosi;

import java.util.Locale;

final class PhoneEntry {
    final String name;
    final String number;
    final String detail;
    final long date;
    final int type;
    final boolean allowed;
    final long contactId; // 0 for call-log rows
    final long historyId;
    final long duration;
    final boolean favorite;

    PhoneEntry(String name, String number, String detail, long date,
               int type, boolean allowed) {
        this(name, number, detail, date, type, allowed, 0, 0, 0, false);
    }

    PhoneEntry(String name, String number, String detail, long date,
               int type, boolean allowed, long contactId, long historyId,
               long duration, boolean favorite) {
        // Nulls become empty strings so matches and dialable work on every field without null
        // checks.
        this.name = name == null ? "" : name;
        this.number = number == null ? "" : number;
        this.detail = detail == null ? "" : detail;
        this.date = date;
        this.type = type;
        this.allowed = allowed;
        this.contactId = Math.max(0, contactId);
        this.historyId = Math.max(0, historyId);
        this.duration = Math.max(0, duration);
        this.favorite = favorite;
    }

    /**
     * Trims, then removes whitespace, parentheses and hyphens: " +39 (02) 123-45" becomes
     * "+390212345"; null becomes empty.
     */
    static String dialable(String raw) {
        return raw == null ? "" : raw.trim()
                .replaceAll("[\\s()\\-]", "");
    }

    // Rejects the placeholders -1, -2 and -3 and requires at least one digit.
    static boolean valid(String raw) {
        String value = dialable(raw);
        return raw != null
                && !raw.trim().matches("-[123]")
                && value.matches("[+0-9*#,;]+")
                && value.matches(".*[0-9].*");
    }

    boolean canCall() {
        return allowed && valid(number);
    }

    /**
     * Case-insensitive under Locale.ROOT; the last test compares stripped forms, so "02 123" finds
     * "02-123". An empty needle matches every row.
     */
    boolean matches(String query) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        return needle.isEmpty() || name.toLowerCase(Locale.ROOT).contains(needle)
                || number.toLowerCase(Locale.ROOT).contains(needle)
                || (!dialable(needle).isEmpty() && dialable(number).contains(dialable(needle)));
    }
}
