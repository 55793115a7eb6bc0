package com.tallador.SubmarineSoundsLite;

/**
 * App-wide configuration singleton, created on first use of {@link Holder#INSTANCE}.
 */
public class ConfigManager {

    /**
     * The class loader builds INSTANCE on first access of Holder, once and thread-safely.
     */
    static class Holder {
        static final ConfigManager INSTANCE = new ConfigManager();
    }
}
