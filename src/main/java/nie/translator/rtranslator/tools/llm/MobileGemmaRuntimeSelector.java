/*
 * Picks the on-device LLM backend by probing the classpath: if any of four class names loads, the
 * AICore/LiteRT backend is chosen, and otherwise llama.cpp.
 */
package nie.translator.rtranslator.tools.llm;

import android.content.Context;

public final class MobileGemmaRuntimeSelector {

    private MobileGemmaRuntimeSelector() {
    }

    public static Backend selectBackend(Context applicationContext) {
        return isAicoreLiteRtAvailable() ? Backend.AICORE_LITERT : Backend.LLAMA_CPP;
    }

    private static boolean isAicoreLiteRtAvailable() {
        return hasClass("com.google.ai.edge.aicore.GenerativeModel")
                || hasClass("com.google.ai.edge.litertlm.Engine")
                || hasClass("com.google.ai.edge.litert.LiteRt")
                || hasClass("com.google.mediapipe.tasks.genai.llminference.LlmInference");
    }

    /**
     * Class.forName also initializes the class, and any Throwable, including linkage errors,
     * counts as the class being absent.
     */
    private static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public enum Backend {
        AICORE_LITERT,
        LLAMA_CPP
    }
}
