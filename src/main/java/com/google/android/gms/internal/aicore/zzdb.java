package com.google.android.gms.internal.aicore;

/** A source of text, read each time zza() is called. */
public interface zzdb {
    String zza();
}
