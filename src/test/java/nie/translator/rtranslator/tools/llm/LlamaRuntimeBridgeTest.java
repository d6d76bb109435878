/*
 * Checks the static helpers of LlamaRuntimeBridge that fill java-llama's ModelParameters and
 * InferenceParameters, reading the results back through describeParameterMap. The expected string
 * shows the map printed as flag=value pairs in sorted key order, with flags that take no value
 * shown as =null.
 */
package nie.translator.rtranslator.tools.llm;

import static org.junit.Assert.assertEquals;

import de.kherud.llama.InferenceParameters;
import de.kherud.llama.ModelParameters;

import org.junit.Test;

public class LlamaRuntimeBridgeTest {
    @Test
    public void writesTheLlamaParameterMap() throws Exception {
        ModelParameters params = new ModelParameters();
        // The arguments map to --threads=4 and --threads-batch=4, --ctx-size=2048,
        // --batch-size=512, --ubatch-size=256 and --gpu-layers=0.
        LlamaRuntimeBridge.applyCoreModelConfig(params, "/m/model.gguf", 4, 2048, 512, 256, 0);
        LlamaRuntimeBridge.applyMmprojPath(params, "/m/mmproj.gguf");
        // With 0 and 280, only --image-max-tokens=280 appears in the expected map.
        LlamaRuntimeBridge.applyImageTokenBudget(params, 0, 280);
        assertEquals("{--batch-size=512, --ctx-size=2048, --gpu-layers=0, --image-max-tokens=280, "
                        + "--mmproj=/m/mmproj.gguf, --model=/m/model.gguf, --no-mmproj-offload=null, "
                        + "--threads=4, --threads-batch=4, --ubatch-size=256}",
                LlamaRuntimeBridge.describeParameterMap(params));

        // Only four entries are checked with contains, so other entries the call may add do not
        // affect the test.
        LlamaRuntimeBridge.applyUltraLowMemoryRuntime(params);
        String described = LlamaRuntimeBridge.describeParameterMap(params);
        assertEquals(true, described.contains("--cache-type-k=q4_0") && described.contains("--fit=on")
                && described.contains("--no-warmup=null") && described.contains("--parallel=1"));
    }

    @Test
    public void jsonHoldersGetRawJsonValues() throws Exception {
        InferenceParameters params = new InferenceParameters("hi");
        // The value "3" is passed as raw JSON text and is shown unquoted as n_probs=3.
        LlamaRuntimeBridge.setRawJsonInferenceField(params, "n_probs", "3");
        assertEquals(true, LlamaRuntimeBridge.describeParameterMap(params).contains("n_probs=3"));
    }
}
