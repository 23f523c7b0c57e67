// Stand-in for sherpa-onnx's SpeakerEmbeddingExtractorConfig.
package com.k2fsa.sherpa.onnx;

/**
 * Unlike the library's class, this one has no debug or provider settings.
 */
public class SpeakerEmbeddingExtractorConfig {
    private String model = "";
    private int numThreads = 1;

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public int getNumThreads() { return numThreads; }
    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
}
