/*
 * Once the service has been collected, serviceRef.get() returns null, so a client must check the
 * result before using it.
 */
package com.mivorio.dev27966.app206338;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the service is held weakly so the binder does not keep it alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
