/*
 * Configures objects from the llama Java binding through reflection, so one call works whichever
 * setter name or parameter map layout the loaded binding exposes. Core options try a first setter
 * name and fall back to a second one that must exist. Other options go straight into a private
 * field named "parameters", a string-to-string map looked up on the holder class or any
 * superclass. The holder's class picks the key style: holders descended from a class named
 * CliParameters get dash-prefixed argv flags, while other holders get bare keys with JSON-encoded
 * values.
 */
package nie.translator.rtranslator.tools.llm;

import de.kherud.llama.InferenceParameters;
import de.kherud.llama.ModelParameters;
import de.kherud.llama.args.CacheType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class LlamaRuntimeBridge {

    private LlamaRuntimeBridge() {
    }

    public static void applyCoreModelConfig(ModelParameters params,
                                            String modelPath,
                                            int threads,
                                            int contextSize,
                                            int batchSize,
                                            int ubatchSize,
                                            int gpuLayers) throws Exception {
        // invokeIfPresent returns false both when the setter is absent and when it throws, so
        // either case moves on to the alternative name. If that name is also absent, or its setter
        // fails, the exception propagates and the remaining options are not applied.
        if (!invokeIfPresent(params, "setModel", String.class, modelPath)) {
            invokeRequired(params, "setModelFilePath", String.class, modelPath);
        }
        if (!invokeIfPresent(params, "setThreads", int.class, threads)) {
            invokeRequired(params, "setNThreads", int.class, threads);
        }
        if (!invokeIfPresent(params, "setThreadsBatch", int.class, threads)) {
            invokeRequired(params, "setNThreadsBatch", int.class, threads);
        }
        if (!invokeIfPresent(params, "setCtxSize", int.class, contextSize)) {
            invokeRequired(params, "setNCtx", int.class, contextSize);
        }
        if (!invokeIfPresent(params, "setBatchSize", int.class, batchSize)) {
            invokeRequired(params, "setNBatch", int.class, batchSize);
        }
        if (!invokeIfPresent(params, "setUbatchSize", int.class, ubatchSize)) {
            invokeRequired(params, "setNUbatch", int.class, ubatchSize);
        }
        if (!invokeIfPresent(params, "setGpuLayers", int.class, gpuLayers)) {
            invokeRequired(params, "setNGpuLayers", int.class, gpuLayers);
        }
    }

    /**
     * Both lookup cache setters receive the same directory. Any setter that is missing or fails is
     * skipped without notice.
     */
    public static void applyLookupCacheIfSupported(ModelParameters params, String cacheDirectory) {
        invokeIfPresent(params, "setLookupCacheDynamicFilePath", String.class, cacheDirectory);
        invokeIfPresent(params, "setLookupCacheStaticFilePath", String.class, cacheDirectory);
    }

    public static void applyMmprojPath(ModelParameters params, String mmprojPath) throws Exception {
        // A CLI-style map holds argv tokens, so the path is stored as written and the no-offload
        // flag is stored with a null value.
        if (isCliStyleParameters(params)) {
            putRawParameter(params, "--mmproj", mmprojPath);
            putRawParameter(params, "--no-mmproj-offload", null);
            return;
        }
        // A JSON-style map holds raw JSON text, so the path is quoted and escaped, while "false"
        // stays a JSON literal.
        putRawParameter(params, "mmproj", quoteJson(mmprojPath));
        putRawParameter(params, "mmproj_offload", "false");
    }

    public static void applyImageTokenBudget(ModelParameters params, int minTokens, int maxTokens) throws Exception {
        // Each bound is written only when it is positive. For example, min 0 and max 256 writes
        // only the max key, and two non-positive bounds write nothing.
        if (minTokens <= 0 && maxTokens <= 0) {
            return;
        }
        if (isCliStyleParameters(params)) {
            if (minTokens > 0) {
                putRawParameter(params, "--image-min-tokens", Integer.toString(minTokens));
            }
            if (maxTokens > 0) {
                putRawParameter(params, "--image-max-tokens", Integer.toString(maxTokens));
            }
            return;
        }
        if (minTokens > 0) {
            putRawParameter(params, "image_min_tokens", Integer.toString(minTokens));
        }
        if (maxTokens > 0) {
            putRawParameter(params, "image_max_tokens", Integer.toString(maxTokens));
        }
    }

    /**
     * Never throws. Typed setters are preferred, and the raw q4_0 flag is written only when the
     * setter is missing or fails. Raw flags go only into CLI-style holders, whose map takes argv
     * values; a JSON-style holder gets the typed setters alone.
     */
    public static void applyUltraLowMemoryRuntime(ModelParameters params) {
        boolean cliStyle = isCliStyleParameters(params);
        // The results of setParallel and skipWarmup are not checked.
        invokeIfPresent(params, "setParallel", int.class, 1);
        invokeIfPresentNoArg(params, "skipWarmup");
        if (!invokeIfPresent(params, "setCacheTypeK", CacheType.class, CacheType.Q4_0) && cliStyle) {
            putRawParameterSafely(params, "--cache-type-k", "q4_0");
        }
        if (!invokeIfPresent(params, "setCacheTypeV", CacheType.class, CacheType.Q4_0) && cliStyle) {
            putRawParameterSafely(params, "--cache-type-v", "q4_0");
        }
        // These three are written into a CLI-style map whatever the earlier setters did.
        if (cliStyle) {
            putRawParameterSafely(params, "--fit", "on");
            putRawParameterSafely(params, "--parallel", "1");
            putRawParameterSafely(params, "--no-warmup", null);
        }
    }

    @SuppressWarnings("unchecked")
    public static String describeParameterMap(Object modelParameters) {
        try {
            Field parametersField = findField(modelParameters.getClass(), "parameters");
            parametersField.setAccessible(true);
            Map<String, String> parameters = ((Map<String, String>) parametersField.get(modelParameters));
            if (parameters == null || parameters.isEmpty()) {
                return "{}";
            }
            List<String> keys = new ArrayList<>(parameters.keySet());
            Collections.sort(keys);
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(key).append("=").append(parameters.get(key));
            }
            builder.append("}");
            return builder.toString();
        } catch (Throwable ignored) {
            return "{unavailable}";
        }
    }

    /**
     * The value is stored exactly as given, with no quoting, so the caller must pass text that is
     * already valid JSON.
     */
    public static void setRawJsonInferenceField(InferenceParameters params,
                                                String key,
                                                String rawJson) throws Exception {
        putRawParameter(params, key, rawJson);
    }

    /**
     * Replaces any existing value for the key. Throws NoSuchFieldException when no class in the
     * hierarchy declares the field, and IllegalStateException when the map is null.
     */
    @SuppressWarnings("unchecked")
    private static void putRawParameter(Object parametersHolder, String key, String rawValue) throws Exception {
        Field parametersField = findField(parametersHolder.getClass(), "parameters");
        parametersField.setAccessible(true);
        Map<String, String> parameters = (Map<String, String>) parametersField.get(parametersHolder);
        if (parameters == null) {
            throw new IllegalStateException("llama parameter map is null");
        }
        parameters.put(key, rawValue);
    }

    /**
     * The superclass chain is compared by class name, so this needs no compile-time reference to
     * CliParameters and returns false when that class is not present.
     */
    private static boolean isCliStyleParameters(Object modelParameters) {
        Class<?> clazz = modelParameters.getClass();
        while (clazz != null) {
            if ("de.kherud.llama.CliParameters".equals(clazz.getName())) {
                return true;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }

    /**
     * getMethod finds only public methods, including inherited ones, and matches the parameter
     * type exactly, so int.class does not match a setter that takes Integer. Any Throwable,
     * including one thrown by the setter itself, gives false.
     */
    private static boolean invokeIfPresent(Object target, String methodName, Class<?> parameterType, Object value) {
        try {
            Method method = target.getClass().getMethod(methodName, parameterType);
            method.invoke(target, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean invokeIfPresentNoArg(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            method.invoke(target);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void putRawParameterSafely(Object parametersHolder, String key, String rawValue) {
        try {
            putRawParameter(parametersHolder, key, rawValue);
        } catch (Throwable ignored) {
            // Best effort: holders without a usable parameter map are skipped.
        }
    }

    /**
     * Unlike invokeIfPresent, this lets NoSuchMethodException and setter failures reach the
     * caller.
     */
    private static void invokeRequired(Object target, String methodName, Class<?> parameterType, Object value) throws Exception {
        Method method = target.getClass().getMethod(methodName, parameterType);
        method.invoke(target, value);
    }

    /**
     * getDeclaredField sees only the class's own fields, so the loop climbs superclasses to reach
     * a private field declared on a parent.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Backslashes are escaped first; otherwise the backslashes added by the later replacements
     * would be doubled again. Example: a"b becomes "a\"b".
     */
    private static String quoteJson(String value) {
        return "\"" + value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\t", "\\t") + "\"";
    }
}
