package com.tallador.SubmarineSoundsLite;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services to clients in the same process. It holds the service
 * only weakly, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        super();
        // get() returns null once the service has been collected, so callers must check it.
        serviceRef = new WeakReference<>(service);
    }
}
