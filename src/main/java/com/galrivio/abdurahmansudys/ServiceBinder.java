/*
 * Wraps a service weakly in a Binder; a bound client reads the service from serviceReference,
 * which yields null once the service has been collected.
 */
package com.galrivio.abdurahmansudys;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind: it hands the bound client the service.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Weak, so a client that keeps the binder does not keep a destroyed service alive.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
