/*
 * Wraps the bound Service so a client in the same process can cast getService to the concrete
 * class and call it directly.
 */
package com.obleno.aghani;

import android.app.Service;
import android.os.Binder;

/**
 * The binder AudioService and AudioCacheService hand to their clients: it gives the bound
 * service itself.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
