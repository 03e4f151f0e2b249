package com.ixlerel.dev145147.app653116;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to the clients it is bound to: a reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
