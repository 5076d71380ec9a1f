/*
 * Returns the service object itself to a client in the same process. The client casts the IBinder
 * it receives and calls getService.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.os.Binder;

/** Hands a bound service of this process to its client. */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
