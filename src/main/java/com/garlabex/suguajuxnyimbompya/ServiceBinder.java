/*
 * Holds the service only weakly, so serviceRef.get() returns null once the service has been
 * collected, and clients must check for that.
 */
package com.garlabex.suguajuxnyimbompya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services: clients in the same process read the service
 * through {@link #serviceRef}. The reference is weak so a bound client never keeps a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
