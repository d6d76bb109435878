// Stand-in for ML Kit's language identification (its bundled model isn't served, and the served
// library runs only through Play services on a device): makes the identifier clients.
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {
    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient(LanguageIdentificationOptions options) {
        return new LanguageIdentifier(options.confidenceThreshold);
    }
}
