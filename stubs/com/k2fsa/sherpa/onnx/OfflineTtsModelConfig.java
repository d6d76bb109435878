// Stand-in for sherpa-onnx's TTS model settings (the library is not served).
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    final OfflineTtsVitsModelConfig vits;

    public OfflineTtsModelConfig(OfflineTtsVitsModelConfig vits, int numThreads, boolean debug, String provider) {
        this.vits = vits;
    }
}
