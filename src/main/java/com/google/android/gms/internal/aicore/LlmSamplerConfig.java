package com.google.android.gms.internal.aicore;

/** Sampler settings of a request; the requests built here leave them unset. */
abstract class LlmSamplerConfig {
}
