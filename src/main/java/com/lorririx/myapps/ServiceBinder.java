/*
 * The binder a local service returns from onBind: it carries only a weak reference to the
 * service object itself, which the bound client takes out and calls directly.
 */
package com.lorririx.myapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
