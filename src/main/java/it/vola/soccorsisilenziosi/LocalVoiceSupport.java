/*
 * Decides whether the Shizuku voice path is used, and chooses the speech voice. supported() needs
 * the SDK accepted by VoiceTransportPolicy plus one exact model and manufacturer, compared
 * case-insensitively. Otherwise LocalVoiceBridge uses the in-process service.
 */
package it.vola.soccorsisilenziosi;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.annotation.NonNull;

import java.util.Set;

final class LocalVoiceSupport {
    static boolean supported() {
        return VoiceTransportPolicy.supportedSdk(Build.VERSION.SDK_INT)
                && "AC2003".equalsIgnoreCase(Build.MODEL)
                && "OnePlus".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Keeps the highest-quality Italian voice that needs no network and is not flagged as not
     * installed; null features count as installed, and the first voice seen wins ties. Returns
     * false, leaving the rate unchanged, if none qualifies or setVoice fails.
     */
    static boolean chooseItalian(@NonNull TextToSpeech tts) {
        Voice best = null;
        Set<Voice> voices = tts.getVoices();
        if (voices != null) {
            for (Voice voice : voices) {
                if ("it".equals(voice.getLocale().getLanguage())
                        && !voice.isNetworkConnectionRequired()
                        && (voice.getFeatures() == null
                        || !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
                        && (best == null || voice.getQuality() > best.getQuality())) {
                    best = voice;
                }
            }
        }
        if (best == null || tts.setVoice(best) != TextToSpeech.SUCCESS) return false;
        tts.setSpeechRate(0.9f);
        return true;
    }

    private LocalVoiceSupport() {}
}
