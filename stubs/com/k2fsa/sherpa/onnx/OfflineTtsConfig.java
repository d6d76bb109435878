// Stand-in for sherpa-onnx's TTS engine settings (the library is not served).
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    final OfflineTtsModelConfig model;

    public OfflineTtsConfig(OfflineTtsModelConfig model, String ruleFsts, String ruleFars,
                            int maxNumSentences, float silenceScale) {
        this.model = model;
    }
}
