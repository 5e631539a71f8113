/*
 * A Binder for in-process services. A client reads service.get() and must expect null once the
 * service has been collected.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind: it holds the service weakly, so a client
 * that keeps the binder does not keep the service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
