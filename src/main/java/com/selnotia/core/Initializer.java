package com.selnotia.core;

import com.selnotia.util.Defaults;

import java.io.IOException;

/**
 * Sets up the library's shared state (the locale defaults and format handlers) once, before the
 * first view is made.
 */
public final class Initializer {
    private static boolean initialized;

    private Initializer() {
    }

    public static synchronized void ensureInitialized() throws IOException {
        if (initialized)
            return;
        try {
            Defaults.init();
        } catch (RuntimeException e) {
            throw new IOException("initialization failed", e);
        }
        initialized = true;
    }
}
