package com.google.android.gms.internal.aicore;

/** Which model the service runs the request on; text requests take the default model. */
final class ModelOptions {
}
