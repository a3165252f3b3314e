package com.velvevel.awing.campursarikoplo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a service returns from onBind. Clients reach the service through serviceRef.get(); the
 * reference is weak, so a client still holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
