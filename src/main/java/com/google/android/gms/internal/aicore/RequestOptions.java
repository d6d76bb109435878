package com.google.android.gms.internal.aicore;

/** Per-call options for the service; text requests take the defaults. */
final class RequestOptions {
}
