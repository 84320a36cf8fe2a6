package com.mivorio.dev253178.app305041;

import android.app.Service;
import android.os.Binder;

/** Hands a bound client the service itself; both services of the app run in its process. */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
