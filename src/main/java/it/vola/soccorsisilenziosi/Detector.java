/*
 * Arms a 30-second listening window when a spoken transcript contains the configured code phrase,
 * or a ContextRisk cue when automatic mode is on. While armed, it passes later speech and
 * microphone frames to ContextRisk to decide whether to report danger. Phrases are matched after
 * normalization (lowercase, accents and non-letters stripped) in one of three ways: as an exact
 * word sequence, as words run together, or, for the code, as near forms with different endings;
 * Han or kana phrases are compared with spaces ignored. While disarmed, audio frames only train
 * the ambient noise profile, whose baseline later scales the loudness thresholds.
 */
package it.vola.soccorsisilenziosi;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

public final class Detector {
    public enum Event { NONE, CODE, AUTO, DANGER, EXPIRED }
    private static final long ARM_MS = 30_000;
    private final String code;
    private final ContextRisk context = new ContextRisk();
    /**
     * -1 means disarmed; otherwise it holds the timestamp of the speech call that armed the
     * detector.
     */
    private long armedAt = -1;
    /**
     * True when a risk cue armed the detector instead of the code; armedByCode reads it.
     */
    private boolean auto;
    /**
     * Counts samples, not frames, across consecutive loud frames; any quiet frame resets it to 0.
     */
    private int loudFrames;
    private int impulses;
    /**
     * Starts far enough in the past that an impulse at time 0 already passes the 600 ms spacing
     * check.
     */
    private long lastImpulse = -10_000;
    private boolean automatic;
    private boolean sensitive;
    private final AmbientNoiseProfile noise;
    public String reason() { return context.reason(); }
    public void setAutomatic(boolean enabled) { automatic = enabled; }
    public void setSensitive(boolean enabled) { sensitive = enabled; }

    public boolean armedByCode() { return armed() && !auto; }
    public Detector(String code) { this(code, new AmbientNoiseProfile()); }
    /**
     * The code is normalized once so every later comparison uses the same normalized form; a null
     * profile is replaced with a fresh one.
     */
    public Detector(String code, AmbientNoiseProfile noise) { this.code = normalize(code); this.noise = noise == null ? new AmbientNoiseProfile() : noise; }
    public AmbientNoiseProfile noiseProfile() { return noise; }

    public static String normalize(String text) {
        // Example: "Aiuto, Già!" becomes "aiuto, già!", then NFD splits à into a plus a combining
        // mark, marks are dropped, punctuation becomes spaces, and trimming and collapsing give
        // "aiuto gia". Null text gives "".
        String n = Normalizer.normalize(text == null ? "" : text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}", "").replaceAll("[^\\p{L} ]", " ").trim().replaceAll(" +", " ");
    }
    static boolean ideographic(String s) {
        // These scripts are not space-separated, so callers compare them with spaces removed.
        return s.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN || Character.UnicodeScript.of(c)==Character.UnicodeScript.HIRAGANA || Character.UnicodeScript.of(c)==Character.UnicodeScript.KATAKANA);
    }
    public static boolean contains(String text, String phrase) {
        String n = normalize(text), c = normalize(phrase); if (c.isEmpty()) return false;
        if (ideographic(c)) return n.replace(" ", "").contains(c.replace(" ", ""));
        // The space padding allows only whole-word matches, so "ai" does not match inside "aiuto";
        // joinedEnd also accepts spacing that differs, such as text "soc corso" for phrase
        // "soccorso".
        return (" " + n + " ").contains(" " + c + " ") || joinedEnd(n, c) >= 0;
    }
    public static boolean hasCode(String text, String phrase) {
        if (contains(text, phrase)) return true;
        String c = normalize(phrase), n = normalize(text);
        // Inflected matching is only a fallback and is never used for ideographic phrases.
        return !c.isEmpty() && !ideographic(c) && inflectedEnd(n, c) >= 0;
    }
    // Fine della frase trovata con parole simili (desinenze diverse), altrimenti -1.
    static int inflectedEnd(String text, String phrase) {
        if (text.isEmpty() || phrase.isEmpty()) return -1;
        String[] words = text.split(" "), target = phrase.split(" ");
        for (int start = 0; start + target.length <= words.length; start++) {
            boolean match = true;
            // Returns the index just after the matched words, e.g. text "chiamate soccorso"
            // against phrase "chiamata soccorso" gives 2.
            for (int i = 0; i < target.length && match; i++) match = similar(words[start + i], target[i]);
            if (match) return start + target.length;
        }
        return -1;
    }
    static boolean similar(String heard, String word) {
        if (heard.equals(word)) return true;
        // Expected words shorter than 6 letters must match exactly, and lengths may differ by at
        // most 2.
        if (word.length() < 6 || Math.abs(heard.length() - word.length()) > 2) return false;
        int common = 0;
        while (common < heard.length() && common < word.length() && heard.charAt(common) == word.charAt(common)) common++;
        // The shared prefix must cover all but the last two letters of the expected word:
        // "soccorsi" against "soccorso" shares 7 letters, 7 >= 6, so it is similar.
        return common >= word.length() - 2;
    }
    static int joinedEnd(String n, String c) {
        String compact = c.replace(" ", "");
        if (compact.isEmpty() || n.isEmpty()) return -1;
        String[] words = n.split(" ");
        for (int start = 0; start < words.length; start++) {
            StringBuilder joined = new StringBuilder();
            // Concatenation stops once it is as long as the target, since a longer string cannot
            // equal it; a match returns the index after the last word used.
            for (int end = start; end < words.length && joined.length() < compact.length(); end++) {
                joined.append(words[end]);
                if (joined.length() == compact.length() && joined.toString().equals(compact)) return end + 1;
            }
        }
        return -1;
    }
    public static String afterCode(String text, String phrase) {
        String n = normalize(text), c = normalize(phrase); if (c.isEmpty()) return "";
        if (ideographic(c)) {
            String compactN = n.replace(" ", ""), compactC = c.replace(" ", "");
            int index = compactN.indexOf(compactC);
            // The ideographic remainder is returned without spaces.
            return index >= 0 ? compactN.substring(index + compactC.length()) : "";
        }
        int index = (" " + n + " ").indexOf(" " + c + " ");
        // Because of the extra leading space, the index in the padded string equals the phrase's
        // start position in n.
        if (index >= 0) return n.substring(index + c.length()).trim();
        int end = joinedEnd(n, c);
        // Both fallbacks return a word index, so the remainder is rebuilt from the words after it.
        if (end < 0) end = inflectedEnd(n, c);
        if (end < 0) return "";
        String[] words = n.split(" ");
        return String.join(" ", java.util.Arrays.copyOfRange(words, end, words.length));
    }
    public boolean armed() { return armedAt >= 0; }

    public Event speech(String text, long now) {
        if (!armed()) {
            // An empty code never arms, and a code match takes precedence over risk cues.
            if (!code.isEmpty() && hasCode(text, code)) {
                armedAt = now; auto = false; loudFrames = 0; impulses = 0; return Event.CODE;
            }
            if (automatic && ContextRisk.cue(text)) {
                // Armato automaticamente da un indizio di rischio, senza codice.
                armedAt = now; auto = true; loudFrames = 0; impulses = 0;
                context.noiseConfirms(false); context.arm(text, now); return Event.AUTO;
            }
            return Event.NONE;
        }
        // The expiry check runs before any content is judged, and it resets the state before
        // returning EXPIRED.
        if (now - armedAt >= ARM_MS) { reset(); return Event.EXPIRED; }
        return context.speech(text, now) == ContextRisk.Level.URGENT ? Event.DANGER : Event.NONE;
    }

    public Event audio(short[] pcm, int count, long now) {
        if (count <= 0) return Event.NONE;
        double sum = 0, peak = 0;
        // Samples are scaled to [-1, 1): a constant value of 16384 gives s = 0.5, so rms and peak
        // are both 0.5.
        for (int i = 0; i < count; i++) { double s = pcm[i] / 32768.0; sum += s*s; peak = Math.max(peak, Math.abs(s)); }
        double rms = Math.sqrt(sum / count);
        // Only frames heard before arming feed the noise profile, so the baseline reflects the
        // surroundings before the code or cue.
        if (!armed()) { noise.observe(rms, peak); return Event.NONE; }
        if (now - armedAt >= ARM_MS) { reset(); return Event.EXPIRED; }
        // I primi 2 secondi dopo l'armamento vengono ignorati.
        if (now - armedAt < 2_000) return Event.NONE;
        double baseline = noise.baseline();
        // In normal mode, a baseline of 0.03 raises the loud threshold from 0.120 to 0.15; in
        // sensitive mode it becomes max(0.050, 0.12).
        boolean loud = sensitive ? rms > Math.max(0.050, baseline * 4.0) : rms > Math.max(0.120, baseline * 5.0);
        loudFrames = loud ? loudFrames + count : 0;
        boolean impulse = sensitive ? (peak > 0.60 && rms > Math.max(0.050, baseline * 3.0)) : (peak > 0.85 && rms > Math.max(0.080, baseline * 4.0));
        // Impulses closer than 600 ms to the last counted one are merged into it.
        if (impulse && now - lastImpulse > 600) { impulses++; lastImpulse = now; }
        // Both counters are reset when either trigger fires, even if ContextRisk does not return
        // URGENT.
        if (loudFrames >= 16_000 * 2 || impulses >= 4) {
            loudFrames = 0; impulses = 0;
            if (context.acoustic(now) == ContextRisk.Level.URGENT) return Event.DANGER;
        }
        return Event.NONE;
    }

    public void reset() { armedAt = -1; auto = false; loudFrames = 0; impulses = 0; lastImpulse = -10_000; context.reset(); noise.clearWindow(); }
}
