package com.garvevik.chickadee;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handing a bound client its service. The reference is weak so a binder kept by the
 * system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
