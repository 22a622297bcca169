package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the service that made it to a client bound in the same process.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
