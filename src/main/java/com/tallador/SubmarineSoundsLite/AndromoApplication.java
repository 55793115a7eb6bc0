/*
 * Application subclass that installs multidex before anything else loads, keeps static handles to
 * the application context and resources from onCreate, and forces early creation of the config,
 * global and session singletons.
 */
package com.tallador.SubmarineSoundsLite;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    private static Context context;
    private static Resources resources;
    private RefWatcher refWatcher;

    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        refWatcher = RefWatcher.DISABLED;

        // Create global reference to resources
        resources = getResources();
        // getContext returns null until onCreate has run.
        context = getApplicationContext();

        // Touch the singletons so they are created at startup
        ConfigManager configManager = ConfigManager.Holder.INSTANCE;
        AppGlobals.init();
        SessionManager sessionManager = SessionManager.Holder.INSTANCE;
    }
}
