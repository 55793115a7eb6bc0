package com.tallador.SubmarineSoundsLite;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as the manifest declares it.
 */
public final class VersionUtils {

    /** The package's versionName, or "" if the package can't be looked up. */
    public static String getVersionName(Context context) {
        try {
            // versionName is null when the manifest sets none; "" comes only from a failed lookup.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
