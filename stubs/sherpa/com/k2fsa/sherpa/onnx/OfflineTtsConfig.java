// Stand-in for sherpa-onnx's OfflineTtsConfig.
package com.k2fsa.sherpa.onnx;

/**
 * Unlike the library's class, this one has only the model section and none of its rule or sentence
 * settings.
 */
public class OfflineTtsConfig {
    private final OfflineTtsModelConfig model = new OfflineTtsModelConfig();

    public OfflineTtsModelConfig getModel() { return model; }
}
