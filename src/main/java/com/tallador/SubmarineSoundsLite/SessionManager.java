package com.tallador.SubmarineSoundsLite;

/**
 * App-wide session singleton, created on first use of {@link Holder#INSTANCE}.
 */
public class SessionManager {

    /**
     * Initialized on first access; the JVM runs this once, so no locking is needed.
     */
    static class Holder {
        static final SessionManager INSTANCE = new SessionManager();
    }
}
