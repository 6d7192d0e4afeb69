package com.obleno.aghani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the operating system's part for services under Robolectric, which only records
 * startService and bindService: creates the real service classes, answers bindService with their
 * own binder, hands each started intent to its service (an IntentService's worker runs it before
 * the next one), destroys a service that stopped itself, and gives MediaPlayer media info.
 */
final class ServiceHost {

    /** The duration MediaPlayer reports for any data source. */
    static final int MEDIA_DURATION_MILLIS = 5000;

    private final Application app;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final Map<String, Service> bound = new HashMap<String, Service>();
    private int startId;

    /**
     * Creates each declared service that has its own onBind and registers its binder.
     */
    ServiceHost(Application app) throws Exception {
        this.app = app;
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MILLIS, 0));
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared) {
            Class<? extends Service> type;
            try {
                type = Class.forName(info.name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (type.getMethod("onBind", Intent.class).getDeclaringClass().getName().startsWith("android."))
                continue;
            ComponentName component = new ComponentName(app, type);
            Intent intent = new Intent().setComponent(component);
            Service service = service(component.getClassName());
            bound.put(component.getClassName(), service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        }
    }

    /**
     * @return the running instance of the service class, created if there is none.
     */
    Service service(String className) throws ClassNotFoundException {
        Service service = services.get(className);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            services.put(className, service);
        }
        return service;
    }

    /**
     * Hands every started intent to its service, running the main looper between them, until
     * none is left.
     */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            Service service = service(className);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            if (shadowOf(service).isStoppedBySelf() && !bound.containsKey(className)) {
                service.onDestroy();
                services.remove(className);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
