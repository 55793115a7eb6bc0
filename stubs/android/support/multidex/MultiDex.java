// Stand-in for the support library's MultiDex. On the JVM every class is on the class path and there
// are no secondary dex files to load, so install does nothing.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

    public static void install(Context context) {
    }
}
