/*
 * The constructor registers binders and media info once per test; service() hands out instances by
 * class name from one map that the binder registrations share; run() is called after each
 * startService or bindService to deliver what Robolectric recorded. run() idles the main looper
 * before delivering anything, so pending bind callbacks and posted work land first, and idles it
 * again after every command. Services with their own binder are kept in both maps and are never
 * destroyed by run(), so clients keep the instance their binder belongs to.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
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

    /**
     * run() uses index 1 to recognise AudioService's bind, so the order of these entries matters.
     */
    private static final String[] BIND_ACTIONS = {null, "com.obleno.aghani.audio.action.START",
            "com.obleno.aghani.audio.action.PLAY"};

    private final Application app;
    /**
     * Every live instance, keyed by class name; service() adds to it on demand and run() removes a
     * service that stopped itself.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Services registered with a binder; never removed, and used by run() to tell a recorded bind
     * from a real start.
     */
    private final Map<String, Service> bound = new HashMap<String, Service>();
    private int startId;

    /**
     * Creates each declared service that has its own onBind and registers its binder. Every binder
     * is registered before any service is created, so a service that binds another in onCreate
     * gets its real binder.
     */
    ServiceHost(Application app) throws Exception {
        this.app = app;
        // A static provider, so every MediaPlayer data source reports the same duration, which
        // tests read as MEDIA_DURATION_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MILLIS, 0));
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        List<ServiceController<? extends Service>> controllers = new ArrayList<ServiceController<? extends Service>>();
        for (ServiceInfo info : declared) {
            Class<? extends Service> type;
            try {
                // Declared services whose class cannot be loaded are skipped.
                type = Class.forName(info.name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                continue;
            }
            // When onBind is inherited from an android. class, the service has no binder of its
            // own; it is left for service() to create when first started.
            if (type.getMethod("onBind", Intent.class).getDeclaringClass().getName().startsWith("android."))
                continue;
            ComponentName component = new ComponentName(app, type);
            // Built but not created, so its binder can be registered before any service's onCreate
            // runs.
            ServiceController<? extends Service> controller = Robolectric.buildService(type);
            Service service = controller.get();
            services.put(component.getClassName(), service);
            bound.put(component.getClassName(), service);
            // Bind intents match by action too: none, AudioService's START, and the play intent the
            // screens bind with when not bound yet.
            for (String action : BIND_ACTIONS) {
                Intent intent = new Intent(action).setComponent(component);
                // onBind is called here before the service's onCreate, so its binder must not
                // depend on state set up in onCreate.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            }
            controllers.add(controller);
        }
        // Created only after every binder is registered, so a bind made inside onCreate resolves
        // to a real service.
        for (ServiceController<? extends Service> controller : controllers)
            controller.create();
    }

    /**
     * @return the running instance of the service class, created if there is none.
     */
    Service service(String className) throws ClassNotFoundException {
        Service service = services.get(className);
        if (service == null) {
            // Created without a binder registration; it stays in the map until it stops itself.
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
        // Idles first so bind callbacks and work posted by the caller run before any command is
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Identity, not equals: only the same Intent object recorded twice in a row counts as a
        // bind the second time, while the first recording still reaches onStartCommand.
        Intent last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            // Robolectric records bindService as a start too. The bound services take commands by
            // action, so an intent without one (or START) is a bind, as is the play intent the
            // screens start and then bind with: none reaches onStartCommand.
            boolean bind = bound.containsKey(className) && (intent.getAction() == null
                    || intent.getAction().equals(BIND_ACTIONS[1]) || intent == last);
            last = intent;
            if (bind)
                continue;
            Service service = service(className);
            service.onStartCommand(intent, 0, ++startId);
            // An IntentService handles intents on its own worker looper; idling that looper,
            // reached through the framework's private field, runs the work before the next intent
            // is delivered.
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            // A service that called stopSelf is destroyed and dropped, so its next start creates a
            // fresh instance; bound services are kept alive for their clients.
            if (shadowOf(service).isStoppedBySelf() && !bound.containsKey(className)) {
                service.onDestroy();
                services.remove(className);
            }
            // Lets broadcasts and callbacks posted by this command reach the main thread before
            // the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
