/*
 * Holds the service only weakly, so a client that keeps the binder does not keep a destroyed
 * service in memory; get() may then return null.
 */
package com.JalraTec.SongsApp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind: a weak reference to the service. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
