// Stand-in for the leak watcher (LeakCanary's shrunk RefWatcher): only its static instance, which the
// application keeps; nothing else of it is called.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
