/*
 * Wraps a service instance so that a client in the same process can call it directly after
 * binding. The service is fixed at construction.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import android.os.Binder;

/**
 * The Binder a service returns from onBind. A client in the same process gets the service back.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
