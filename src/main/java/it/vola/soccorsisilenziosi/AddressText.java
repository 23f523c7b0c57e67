/*
 * Pure helpers for the approximate address. They clean geocoder fields and assemble them into one
 * bounded line. They also compute great-circle distance and hold the reuse and refresh rules used
 * by AddressResolver. Finally, they build the SMS text, which always carries a coordinate map link
 * and adds the address only when one is known.
 */
package it.vola.soccorsisilenziosi;

import java.util.Locale;
import java.util.function.Function;

final class AddressText {
    static final int MAX_LENGTH = 160;
    /**
     * Lookup throttling: a cached address is refreshed after five minutes, attempts are spaced ten
     * seconds apart, and a move of more than 30 m triggers a new lookup. A cached address is still
     * shown within 75 m, or within the fix accuracy if that is larger.
     */
    static final long REFRESH_MS = 5 * 60_000L;
    static final long RETRY_MS = 10_000L;
    static final double MOVE_METERS = 30.0;
    static final double REUSE_METERS = 75.0;

    private AddressText() { }

    /** Remove control characters, URLs and awkward separators from geocoder
     * output before it is shown or sent by SMS. */
    static String clean(String raw) {
        if (raw == null) return "";
        String s = raw.replaceAll("\\p{Cntrl}+", " ")
                .replaceAll("(?i)https?://\\S+", " ")
                .replaceAll("\\s+", " ")
                .trim()
                .replaceAll("^[\\s,;.\\-]+", "")
                .replaceAll("[\\s,;.\\-]+$", "");
        if (s.length() > MAX_LENGTH) {
            s = s.substring(0, MAX_LENGTH);
            // After truncation, the text is cut back to the last comma if that keeps more than 40
            // characters. For example, a 200-character line with a comma at index 120 keeps its
            // first 120 characters.
            int cut = s.lastIndexOf(',');
            if (cut > 40) s = s.substring(0, cut);
            s = s.trim();
        }
        return s;
    }

    static String compose(String street, String number, String postal,
                          String locality, String area, String fallbackLine) {
        String road = clean(street), house = clean(number),
                zip = clean(postal), city = clean(locality), place = clean(area);
        StringBuilder out = new StringBuilder();
        // Street plus house number is preferred. Without a street, the sub-area is used only when
        // it differs from the city name.
        if (!road.isEmpty()) {
            out.append(road);
            if (!house.isEmpty()) out.append(' ').append(house);
        } else if (!place.isEmpty() && !place.equalsIgnoreCase(city)) {
            out.append(place);
        }
        String town = ((zip.isEmpty() ? "" : zip + " ") + city).trim();
        if (!town.isEmpty()) {
            if (out.length() > 0) out.append(", ");
            out.append(town);
        }
        // Without a street, the geocoder's first full address line wins when it is longer than the
        // assembled text, e.g. over a bare "Roma".
        if (road.isEmpty()) {
            String line = clean(fallbackLine);
            if (!line.isEmpty() && (out.length() == 0 || line.length() > out.length())) {
                return clean(line);
            }
        }
        return clean(out.toString());
    }

    /**
     * Haversine distance in metres on a sphere of radius 6,371 km. The max(0, …) keeps rounding
     * from producing the root of a negative number.
     */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6_371_000.0, p1 = Math.toRadians(lat1),
                p2 = Math.toRadians(lat2);
        double dp = Math.toRadians(lat2 - lat1),
                dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2)
                * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.atan2(Math.sqrt(a),
                Math.sqrt(Math.max(0, 1 - a)));
    }

    static boolean reusable(double cachedLat, double cachedLon,
                            double lat, double lon, float accuracy) {
        // NaN cached coordinates mean nothing is cached, so nothing is reused.
        if (!Double.isFinite(cachedLat) || !Double.isFinite(lat)) return false;
        // The margin grows with a poor fix: accuracy 120 m gives 120 m, while accuracy 20 m keeps
        // 75 m.
        double margin = Math.max(REUSE_METERS,
                Float.isFinite(accuracy) ? accuracy : 0);
        return meters(cachedLat, cachedLon, lat, lon) <= margin;
    }

    static boolean lookupNeeded(boolean hasCached, double cachedLat, double cachedLon,
                                long cachedAt, double lat, double lon,
                                long now, long lastAttemptAt) {
        // lastAttemptAt 0 means no attempt yet. An attempt within the last ten seconds blocks any
        // lookup, even when nothing is cached.
        if (lastAttemptAt > 0 && now - lastAttemptAt < RETRY_MS) return false;
        if (!hasCached) return true;
        return meters(cachedLat, cachedLon, lat, lon) > MOVE_METERS
                || now - cachedAt > REFRESH_MS;
    }

    static String mapLink(double lat, double lon) {
        return "https://maps.google.com/?q="
                + String.format(Locale.US, "%.6f,%.6f", lat, lon);
    }

    /**
     * t translates each fixed fragment. Accuracy is rounded to whole metres, so 12.6 becomes 13.
     */
    static String sms(Function<String, String> t, String address,
                      double lat, double lon, float accuracy, String detectedTime) {
        String clean = clean(address);
        String map = mapLink(lat, lon) + t.apply(" (precisione circa ")
                + Math.round(accuracy) + t.apply(" m; rilevata ")
                + detectedTime + ").";
        return clean.isEmpty()
                ? t.apply("La posizione rilevata è: ") + map
                : t.apply("Indirizzo approssimativo: ") + clean
                + t.apply(". Mappa: ") + map;
    }
}
