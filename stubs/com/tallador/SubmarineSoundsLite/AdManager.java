// Stand-in for the ad network's manager: the ad network is not rebuilt, so no ad is shown in the
// layout and there is nothing to resume.
package com.tallador.SubmarineSoundsLite;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
