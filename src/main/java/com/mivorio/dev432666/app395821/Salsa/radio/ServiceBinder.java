package com.mivorio.dev432666.app395821.Salsa.radio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service hands to its clients; they reach the service through
 * serviceReference. The reference is weak, so a bound client does not keep a destroyed service.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
