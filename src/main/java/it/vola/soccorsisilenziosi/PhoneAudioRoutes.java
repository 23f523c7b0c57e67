/*
 * Turns a CallAudioState supported-route bit mask into a list of the individual routes and gives
 * each route a short Italian label for buttons.
 */
package it.vola.soccorsisilenziosi;

import android.telecom.CallAudioState;

import java.util.ArrayList;
import java.util.List;

/** Uscite audio presenti nella maschera delle uscite supportate. */
final class PhoneAudioRoutes {
    /**
     * Checks the four routes in a fixed order. For example, a mask of earpiece|speaker gives
     * [EARPIECE, SPEAKER], and a mask of 0 gives an empty list.
     */
    static List<Integer> available(int mask) {
        List<Integer> result = new ArrayList<>();
        for (int route : new int[]{CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_SPEAKER,
                CallAudioState.ROUTE_WIRED_HEADSET, CallAudioState.ROUTE_BLUETOOTH})
            if ((mask & route) != 0) result.add(route);
        return result;
    }

    /**
     * Any value that is not one of the four routes gets the generic label.
     */
    static String label(int route) {
        switch (route) {
            case CallAudioState.ROUTE_EARPIECE: return "Telefono";
            case CallAudioState.ROUTE_SPEAKER: return "Vivavoce";
            case CallAudioState.ROUTE_BLUETOOTH: return "Bluetooth";
            case CallAudioState.ROUTE_WIRED_HEADSET: return "Cuffie";
            default: return "Uscita audio";
        }
    }

    private PhoneAudioRoutes() {}
}
