/*
 * Binder that hands a local service to bound clients; the weak reference means the binder itself
 * does not keep the service reachable.
 */
package com.mivorio.dev137436.app218323;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services: the bound screen reads the service back through
 * {@code service.get()}, which may be null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
