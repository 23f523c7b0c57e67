// Stand-in for sherpa-onnx's OfflineTtsModelConfig.
package com.k2fsa.sherpa.onnx;

/**
 * Unlike the library's class, this one has no provider or debug settings.
 */
public class OfflineTtsModelConfig {
    private final OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();
    private int numThreads = 1;

    public OfflineTtsVitsModelConfig getVits() { return vits; }
    public int getNumThreads() { return numThreads; }
    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
}
