/*
 * The phone's part that Robolectric leaves out: a service the app starts is created and given the start,
 * a service the app binds is created and hands over its binder, and the services held are listed as
 * running. Used by the start runner and the tests.
 */
package com.mimenia.start;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    private final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    public Phone(Application app) {
        this.app = app;
    }

    /** The service of that class, created on first use, as the phone does on a start or a bind. */
    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(controller(cls).get());
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
            running();
        }
        return controller;
    }

    /** Lists the services it holds as running, as the phone's ActivityManager does. */
    private void running() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> cls : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls.getName());
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /** A service the app binds with these intents; Robolectric wants each binder named before the bind. */
    public Phone bindable(Class<? extends Service> cls, Intent... intents) {
        IBinder binder = service(cls).onBind(intents[0]);
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
        }
        return this;
    }

    /** Gives each service the app has started since the last call its start. */
    public void runStartedServices() throws ClassNotFoundException {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent() != null ? started.getComponent().getClassName()
                    : app.getPackageManager().resolveService(started, 0).serviceInfo.name;
            controller(Class.forName(name).asSubclass(Service.class)).withIntent(started).startCommand(0, ++startId);
        }
    }

    /** Stops every service this phone created, newest first. */
    public void shutdown() {
        Object[] all = services.values().toArray();
        for (int i = all.length - 1; i >= 0; i--) ((ServiceController<?>) all[i]).destroy();
        services.clear();
        running();
    }
}
