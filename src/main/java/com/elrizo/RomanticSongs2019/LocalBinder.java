package com.elrizo.RomanticSongs2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, held weakly.
 */
public class LocalBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public LocalBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
