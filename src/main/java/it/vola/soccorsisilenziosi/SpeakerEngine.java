package it.vola.soccorsisilenziosi;

import android.content.Context;

import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Speaker embeddings of the wespeaker-resnet34-v1 model (256 values) through sherpa-onnx, for
 * the voice profile. The model file is installed under the app's no-backup files.
 */
final class SpeakerEngine {
    static final String MODEL = "wespeaker-resnet34-v1";
    static final int SIZE = 256;
    private final SpeakerEmbeddingExtractor extractor;

    SpeakerEngine(Context context) throws FileNotFoundException {
        File model = new File(context.getNoBackupFilesDir(), "speaker/" + MODEL + ".onnx");
        if (!model.isFile()) throw new FileNotFoundException("Modello della voce non installato");
        SpeakerEmbeddingExtractorConfig config = new SpeakerEmbeddingExtractorConfig();
        config.setModel(model.getPath());
        config.setNumThreads(2);
        extractor = new SpeakerEmbeddingExtractor(null, config);
    }

    /** The embedding of 16 kHz samples, or null when the sample is too short or disturbed. */
    float[] extract(float[] samples) {
        if (!AudioWindow.quality(samples)) return null;
        OnlineStream stream = extractor.createStream();
        try {
            stream.acceptWaveform(samples, 16_000);
            stream.inputFinished();
            if (!extractor.isReady(stream)) return null;
            float[] embedding = extractor.compute(stream);
            return embedding != null && embedding.length == SIZE ? embedding : null;
        } finally {
            stream.release();
        }
    }

    void close() {
        extractor.release();
    }
}
