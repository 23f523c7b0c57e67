// Stand-in for sherpa-onnx's SpeakerEmbeddingExtractor, a neural speaker model that is not
// rebuilt here: the 256 values are the normalized autocorrelation of the samples at lags 1..256.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

public class SpeakerEmbeddingExtractor {
    public SpeakerEmbeddingExtractor(AssetManager assets, SpeakerEmbeddingExtractorConfig config) {
        if (!new File(config.getModel()).isFile())
            throw new IllegalArgumentException("missing " + config.getModel());
    }

    public OnlineStream createStream() {
        return new OnlineStream();
    }

    public boolean isReady(OnlineStream stream) {
        return stream.finished && stream.samples.length > 256;
    }

    public float[] compute(OnlineStream stream) {
        float[] x = stream.samples;
        double energy = 0;
        for (float v : x) energy += v * v;
        float[] out = new float[256];
        for (int lag = 1; lag <= 256; lag++) {
            double sum = 0;
            for (int i = lag; i < x.length; i++) sum += x[i] * x[i - lag];
            out[lag - 1] = energy > 0 ? (float) (sum / energy) : 0f;
        }
        return out;
    }

    public void release() {
    }
}
