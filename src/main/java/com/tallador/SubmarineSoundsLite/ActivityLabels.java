package com.tallador.SubmarineSoundsLite;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app's screens, as the manifest names them.
 */
public final class ActivityLabels {

    /**
     * The label of the activity at {@code index} in activity_000_classes; the app name for -1 or
     * an activity the package doesn't declare.
     */
    public static String labelFor(Context context, int index) {
        if (index != -1) {
            // Only -1 means no activity; any other index must lie inside the array, or the lookup
            // throws.
            String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
            PackageManager pm = context.getPackageManager();
            try {
                // The array holds class names relative to the package, so a name X is looked up as
                // the package name plus ".X".
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + className), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls through to the app name
            }
        }
        return context.getString(R.string.app_name);
    }
}
