/*
 * Lists which required runtime permissions are not granted, as display labels, using a
 * caller-supplied check.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class ProtectionPermissions {
    /**
     * REQUIRED and LABELS are parallel arrays: LABELS[i] names REQUIRED[i], so both must keep the
     * same length and order.
     */
    private static final String[] REQUIRED = {
        Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS
    };
    private static final String[] LABELS = {
        "Microfono", "Posizione", "Posizione precisa", "Telefono (chiamate)",
        "Telefono (stato chiamata)", "SMS"
    };

    /**
     * Labels come back in REQUIRED order; if only SEND_SMS fails the result is ["SMS"], and it is
     * empty when all pass.
     */
    static List<String> missing(Predicate<String> granted) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < REQUIRED.length; i++) {
            if (!granted.test(REQUIRED[i])) result.add(LABELS[i]);
        }
        return result;
    }

    private ProtectionPermissions() { }
}
