// Stand-in for sherpa-onnx's OfflineTtsVitsModelConfig: the paths of a VITS voice.
package com.k2fsa.sherpa.onnx;

/**
 * Paths only; the library's class also has a lexicon and scale settings.
 */
public class OfflineTtsVitsModelConfig {
    private String model = "";
    private String tokens = "";
    private String dataDir = "";

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getTokens() { return tokens; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public String getDataDir() { return dataDir; }
    public void setDataDir(String dataDir) { this.dataDir = dataDir; }
}
