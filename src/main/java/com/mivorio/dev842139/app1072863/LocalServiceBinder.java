/*
 * The binder holds the service only weakly, so a client that keeps it must check get() for null
 * once the service is gone.
 */
package com.mivorio.dev842139.app1072863;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself (clients and service share one process). */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public LocalServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
