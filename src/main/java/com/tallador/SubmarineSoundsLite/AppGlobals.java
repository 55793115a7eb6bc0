package com.tallador.SubmarineSoundsLite;

/**
 * App-wide start-up hook, called once from AndromoApplication.onCreate. Nothing in the app reads
 * global state from here, so there is nothing to set up.
 */
public final class AppGlobals {

    /**
     * Has nothing to do, so calling it more than once is harmless.
     */
    public static void init() {
    }
}
