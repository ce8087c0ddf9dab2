package com.obvavik.shmohamad;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the local services (AudioService, AudioCacheService) return from onBind. It holds
 * the service only weakly, so a client that keeps the binder does not keep a destroyed service.
 */
public class AudioCacheBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioCacheBinder(T service) {
        // Clients must check serviceRef.get() for null once the service has been collected.
        serviceRef = new WeakReference<>(service);
    }
}
