/*
 * Stores a copied translation map and compiles every non-empty key into one alternation regex,
 * longest keys first. literal looks up only the whole string. composite tries the whole string and
 * otherwise swaps each matched fragment for its translation.
 */
package it.vola.soccorsisilenziosi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Immutable runtime dictionary. */
final class TranslationCatalog {
    private final Map<String, String> entries;
    private final Pattern fragments;
    TranslationCatalog(Map<String, String> catalog) {
        entries = Collections.unmodifiableMap(new HashMap<>(catalog));
        // Empty keys are dropped because they would match at every position, and charAt(0) below
        // needs at least one character.
        List<String> keys = new ArrayList<>(entries.keySet()); keys.removeIf(String::isEmpty);
        // Longest first makes the alternation prefer a longer key over a shorter one it begins
        // with, such as a full phrase over its first word.
        keys.sort((a, b) -> Integer.compare(b.length(), a.length()));
        StringBuilder pattern = new StringBuilder();
        for (String key : keys) {
            if (pattern.length() > 0) pattern.append('|');
            // Boundary guards are added only on sides ending in a letter or digit, so a key cannot
            // match inside a longer word but punctuation-ended keys can touch neighbouring text.
            if (Character.isLetterOrDigit(key.charAt(0))) pattern.append("(?<![\\p{L}\\p{N}])");
            pattern.append(Pattern.quote(key));
            if (Character.isLetterOrDigit(key.charAt(key.length() - 1))) pattern.append("(?![\\p{L}\\p{N}])");
        }
        // null when there are no usable keys; composite then returns unmatched text as given.
        fragments = pattern.length() == 0 ? null : Pattern.compile(pattern.toString());
    }
    /** Full-string lookup; unknown text is returned unchanged. */
    String literal(String text) { return text == null ? "" : entries.getOrDefault(text, text); }
    /** Translates the whole string, or else each known fragment at word boundaries. */
    String composite(String text) {
        if (text == null || text.isEmpty()) return "";
        if (entries.containsKey(text)) return entries.get(text);
        if (fragments == null) return text;
        Matcher matcher = fragments.matcher(text); StringBuffer output = new StringBuffer();
        while (matcher.find())
            matcher.appendReplacement(output, Matcher.quoteReplacement(entries.get(matcher.group())));
        matcher.appendTail(output);
        return output.toString();
    }
}
