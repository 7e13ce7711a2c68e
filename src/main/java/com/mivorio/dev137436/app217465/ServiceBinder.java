package com.mivorio.dev137436.app217465;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service only weakly, so a client
 * that keeps the binder does not keep a destroyed service alive; the reference may already be
 * cleared when it is read.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service)
    {
        this.serviceRef = new WeakReference<T>(service);
    }
}
