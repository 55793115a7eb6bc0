package com.tallador.SubmarineSoundsLite;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The host's part that Robolectric leaves out: Android would create each service the app uses,
 * bind it for the app and deliver every started intent to it, and the device decodes the media.
 */
final class Host {
    /** Duration, in milliseconds, that the stand-in decoder gives every data source. */
    static final int DURATION = 10000;

    /**
     * One controller per service class, so every caller gets the same instance until destroy() or
     * start().
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists a bindService intent among the started ones too; Android starts none. */
    private static final List<Intent.FilterComparison> bindIntents = new ArrayList<>();

    private Host() {
    }

    /** Starts the manifest's launcher activity as Android would, with the app's services bound. */
    static ActivityController<Audio184205> start() throws Exception {
        // Cleared so that each start() builds new services; a second start() in one test relies on
        // this.
        services.clear();
        bindIntents.clear();
        // Every data source is given DURATION milliseconds and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        AudioService audio = service(AudioService.class);
        bind(audio, new Intent("com.tallador.SubmarineSoundsLite.audio.action.START", null, app(), AudioService.class));
        // The player may also bind with the play intent that it starts: the audio binder is the default.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                audio.onBind(null));
        bind(service(AudioCacheService.class), new Intent(app(), AudioCacheService.class));
        // setup() takes the activity through create, start and resume; pump() then handles what
        // that started.
        ActivityController<Audio184205> controller = Robolectric.buildActivity(Audio184205.class).setup();
        pump();
        return controller;
    }

    /** The live instance of a service, created the first time it is asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        // The cast holds because each controller is stored under its own service class.
        return (T) controller.get();
    }

    /** Destroys a service as Android would once nothing holds it; the next use creates it again. */
    static void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            // Runs onDestroy; the next service() call creates a new instance.
            controller.destroy();
        }
    }

    /**
     * Delivers every started intent to its service and runs what follows (the services' worker
     * threads, background tasks and the main looper) until nothing more is started.
     */
    static void pump() throws Exception {
        boolean busy = true;
        // At most 50 rounds, so intents that keep starting others can't loop forever. It stops
        // after the first round that delivered nothing.
        for (int round = 0; busy && round < 50; round++) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                // A bind intent is skipped; otherwise it would be delivered as a start.
                if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // Flags 0 and start id 1 for every delivery.
                service.onStartCommand(intent, 0, 1);
                busy = true;
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // mServiceLooper is IntentService's private field. Idling it runs the queued
                    // onHandleIntent calls before pump goes on.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            // The serial executor runs one task at a time in order, so once the marker has run,
            // every task queued before it has finished. The get fails after 10 seconds.
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(10, TimeUnit.SECONDS);
            // Runs what those tasks posted back, such as onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void bind(Service service, Intent intent) {
        // Remembered so that pump() won't deliver this intent as a start.
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), service.getClass()), service.onBind(intent));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric's Activity shows a managed dialog again without onPrepareDialog, never dismisses
     * a removed one and keeps none across a rotation; this runs Android's own code for them
     * (set for every test in robolectric.properties).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own code rather than this shadow, so the method doesn't
            // call itself.
            return reflector(ActivityCode.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ActivityCode.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface ActivityCode {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
