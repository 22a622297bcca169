package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for services under Robolectric, where startService only records the intent:
 * each started intent reaches onStartCommand of its service, one instance per class that lives for
 * the whole test; IntentService workers are waited for, and the main looper is idled so that
 * LocalBroadcastManager delivers its broadcasts. AsyncTasks do their background part in place, so
 * their results too are delivered by that idling.
 */
final class ServiceHost {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Returns the running instance of serviceClass, creating it as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Runs every intent started so far, and those they start in turn, until all is quiet. */
    void run() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        do {
            Intent intent;
            while ((intent = application.getNextStartedService()) != null) {
                start(intent);
            }
            idleWorkers();
            shadowOf(Looper.getMainLooper()).idle();
        } while (application.peekNextStartedService() != null);
    }

    private void start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until every IntentService has handled all its queued intents. */
    private void idleWorkers() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                try {
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    shadowOf((Looper) field.get(controller.get())).idle();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Idles the main looper until done holds, while real threads work; fails after 5 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
