/*
 * Decides whether a gateway reply that states a score may be shown as it is, and otherwise
 * substitutes a localized request for the two teams and the date. Replies from h24-web or h24-news
 * pass through unchanged. So do replies where liveFacts shows no search and replies with no score
 * in them. A scored reply is kept only when some source is an https URL without user info whose
 * path looks like a match page.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class FootballReply {
    static final String MORE_DETAIL = "Per ora non ho una fonte diretta per confermare il risultato. Puoi dirmi le due squadre e la data?";
    /**
     * Matches one- or two-digit scores joined by a dash, such as "2-1" or "3 – 0", but not digits
     * inside a longer run such as "123-4".
     */
    private static final Pattern SCORE = Pattern.compile("(?<!\\d)\\d{1,2}\\s*[-–—]\\s*\\d{1,2}(?!\\d)");
    /**
     * Accepts a match-like segment followed by a path segment that contains a digit, a
     * team-versus-team slug, or a matchreport page; "/match/12345" passes, "/news/story" does not.
     */
    private static final Pattern MATCH_PAGE = Pattern.compile("/(?:match(?:es)?|partite|partita|fixture[s]?|game|spiel|partido|jogo|live)/(?:[^/?#]+/)*[^/?#]*\\d[^/?#]*(?:/|$)|/(?:match(?:es)?|match|partita|fixture|live)/[^/?#]+[-_]v(?:s)?[-_][^/?#]+|/matchreports?/[^/?#]{6,}");
    private static final Pattern DOMESTIC = Pattern.compile("\\b(premier league|serie a|serie b|bundesliga|ligue 1|la liga|laliga|eredivisie)\\b");
    private static final Pattern UEFA = Pattern.compile("uefachampionsleague|uefaeuropaleague|uefaconferenceleague|champions league|europa league|conference league");

    static String forDisplay(Context context, JSONObject data) {
        String reply = data.optString("reply");
        String provider = data.optString("provider");
        if ("h24-web".equals(provider) || "h24-news".equals(provider)) return reply;
        JSONObject facts = data.optJSONObject("liveFacts");
        if (facts == null || !facts.optBoolean("searched") || !SCORE.matcher(reply).find())
            return reply;
        JSONArray sources = data.optJSONArray("sources");
        if (sources != null) for (int index = 0; index < sources.length(); index++) {
            if (describesMatch(sources.optJSONObject(index), reply)) return reply;
        }
        return CompanionLanguage.t(context, MORE_DETAIL);
    }

    private static boolean describesMatch(JSONObject source, String reply) {
        if (source == null) return false;
        try {
            // A malformed URL makes URI.create throw IllegalArgumentException, which the catch
            // below treats as not a match.
            URI url = URI.create(source.optString("url"));
            if (!"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null
                    || url.getUserInfo() != null) return false;
            String url_path = url.getPath().toLowerCase(java.util.Locale.ROOT);
            String combined = url_path + " "
                    + source.optString("title").toLowerCase(java.util.Locale.ROOT);
            // A source about a UEFA competition cannot support a reply that names a domestic
            // league.
            if (DOMESTIC.matcher(reply.toLowerCase(java.util.Locale.ROOT)).find()
                    && UEFA.matcher(combined).find()) return false;
            return MATCH_PAGE.matcher(url_path).find();
        } catch (IllegalArgumentException ignored) { return false; }
    }

    private FootballReply() { }
}
