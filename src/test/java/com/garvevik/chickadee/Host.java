package com.garvevik.chickadee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

/**
 * The device's part under Robolectric, which only records what the app asks of the system: it
 * hands every service intent that the app starts, binds or sends through a PendingIntent to the
 * real service class, one instance a class as the system keeps them, gives MediaPlayer its media
 * info, and runs the loopers and worker threads until they are done. Shared by the launcher and
 * the tests.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private int startId;

    Host() {
        // Each test is a fresh process: the static state of the last one goes.
        resetStatic(LocalBroadcastManager.class, "mInstance");
        resetStatic(AudioCacheService.class, "caches");
        resetStatic(Audio109745_PlaylistManager.class, "currentPlaylist");
        resetStatic(AudioService.class, "instances");
        // The device's decoder: every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The intents the app binds with: the system creates the service and connects it.
        bind(new Intent(app, AudioCacheService.class));
        bind(new Intent("com.garvevik.chickadee.soundboard.action.START", null, app, SoundboardService.class));
    }

    private static void resetStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof Collection) {
                ((Collection<?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bind(Intent intent) {
        Service service = service(intent.getComponent());
        bound.add(service.getClass());
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** The running instance of a service class, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(new ComponentName(app, type));
    }

    private Service service(ComponentName component) {
        try {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                services.put(type, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the screen through its lifecycle and lets everything it started finish. */
    ActivityController<Audio109745> launch() {
        ActivityController<Audio109745> controller = Robolectric.buildActivity(Audio109745.class).setup();
        idle();
        return controller;
    }

    /**
     * Runs every looper, hands each started service intent to its service and destroys the
     * services that stopped themselves and are not bound, until nothing is left to do.
     */
    void idle() {
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry
                    : new HashMap<>(services).entrySet()) {
                if (shadowOf(entry.getValue().get()).isStoppedBySelf() && !bound.contains(entry.getKey())) {
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                    busy = true;
                }
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records a bind as a start too: the system would only bind.
                if (binds.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                Service service = service(intent.getComponent());
                service.onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            if (!busy) {
                return;
            }
        }
    }

    /**
     * Idles until the condition holds (for work on other threads), failing after about ten
     * seconds. Robolectric's clock stands still here, so the wait parks the thread for real.
     */
    void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            LockSupport.parkNanos(10000000L);
        }
        throw new AssertionError("timed out");
    }
}
