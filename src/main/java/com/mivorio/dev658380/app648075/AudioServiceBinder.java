package com.mivorio.dev658380.app648075;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder handed out by AudioService (and AudioCacheService): it holds only a weak reference,
 * so a client's audioService stays null once the service has been collected.
 */
public class AudioServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
