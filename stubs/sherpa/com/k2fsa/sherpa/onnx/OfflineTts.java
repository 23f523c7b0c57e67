// Stand-in for sherpa-onnx's OfflineTts, a neural TTS engine that is not rebuilt here: it checks
// the voice files as the engine would need them, then speaks the text as the plain tone alphabet.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

public class OfflineTts {
    private boolean released;

    public OfflineTts(AssetManager assets, OfflineTtsConfig config) {
        OfflineTtsVitsModelConfig vits = config.getModel().getVits();
        for (String path : new String[] {vits.getModel(), vits.getTokens()})
            if (!new File(path).isFile()) throw new IllegalArgumentException("missing " + path);
        if (!new File(vits.getDataDir()).isDirectory())
            throw new IllegalArgumentException("missing " + vits.getDataDir());
    }

    public GeneratedAudio generate(String text, int speakerId, float speed) {
        if (released) throw new IllegalStateException("released");
        return new GeneratedAudio(ToneAlphabet.speak(text), ToneAlphabet.RATE);
    }

    public void release() {
        released = true;
    }
}
