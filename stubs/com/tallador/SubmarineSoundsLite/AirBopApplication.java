// Stand-in for the push service's application base: the push service is not rebuilt, so it is a plain
// Application.
package com.tallador.SubmarineSoundsLite;

import android.app.Application;

public class AirBopApplication extends Application {
}
