package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Test host for the app's services: Robolectric only records startService and bindService, so
 * this runs what the app starts. A started plain service gets onStartCommand, an IntentService
 * gets onHandleIntent on the calling thread; bindService is answered with a real service's
 * binder. Each service class has one live instance, created on first use.
 */
final class ServicePump {

    private final Context context;
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    ServicePump(Context context) {
        this.context = context;
    }

    /** The live instance of the service class, created on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (S) service;
    }

    /** Answers every bindService with this service's binder (the screens bind one service). */
    void answerBindsWith(Class<? extends Service> serviceClass) {
        IBinder binder = service(serviceClass).onBind(new Intent(context, serviceClass));
        application().setComponentNameAndServiceForBindService(new ComponentName(context, serviceClass), binder);
    }

    /** Runs every started service intent and posted main-thread task until none is left. */
    void run() {
        for (int round = 0; round < 100; round++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent intent = application().getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new IllegalStateException("services keep starting each other");
    }

    private void deliver(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            Service service = service(serviceClass.asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ShadowApplication application() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }
}
