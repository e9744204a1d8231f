/*
 * Lets a bound client reach a local service through serviceRef; get() returns null once the
 * service has been collected.
 */
package com.mivorio.dev781143.app1043837;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to the clients that bind it. The reference is weak so a
 * client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		this.serviceRef = new WeakReference<T>(service);
	}
}
