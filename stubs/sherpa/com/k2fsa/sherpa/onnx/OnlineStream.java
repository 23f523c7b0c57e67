// Stand-in for sherpa-onnx's OnlineStream: it collects the samples given to it.
package com.k2fsa.sherpa.onnx;

public class OnlineStream {
    float[] samples = new float[0];
    boolean finished;

    public void acceptWaveform(float[] more, int sampleRate) {
        float[] joined = java.util.Arrays.copyOf(samples, samples.length + more.length);
        System.arraycopy(more, 0, joined, samples.length, more.length);
        samples = joined;
    }

    public void inputFinished() {
        finished = true;
    }

    public void release() {
        samples = new float[0];
    }
}
