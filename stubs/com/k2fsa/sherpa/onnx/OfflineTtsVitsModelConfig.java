// Stand-in for sherpa-onnx's VITS voice settings (the library is not served): the voice's files and
// the synthesis scales, in the order the app passes them.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsVitsModelConfig {
    final String model;
    final String lexicon;
    final String tokens;
    final String dataDir;
    final float lengthScale;

    public OfflineTtsVitsModelConfig(String model, String lexicon, String tokens, String dataDir,
                                     String dictDir, float noiseScale, float noiseScaleW, float lengthScale) {
        this.model = model;
        this.lexicon = lexicon;
        this.tokens = tokens;
        this.dataDir = dataDir;
        this.lengthScale = lengthScale;
    }
}
