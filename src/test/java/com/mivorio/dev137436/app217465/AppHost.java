package com.mivorio.dev137436.app217465;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android host's part for the app under Robolectric: runs the services that the app starts,
 * hands out the binder of those it binds, and stands in for media decoding (every data source
 * prepares, with a length of 30 s). Used by the start (AppStart).
 */
public final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AppHost(Class<?>... boundServices) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        for (Class<?> type : boundServices) {
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    service(intent).get().onBind(intent));
        }
    }

    /** The running instance of a service class, or null when the app has not started it. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Runs the started services and the main looper, its clock moving with real time, until nothing
     * new was due for quietMillis, or timeoutMillis passed; background threads (downloads, lookups)
     * run meanwhile.
     */
    public void settle(long quietMillis, long timeoutMillis) {
        long now = System.currentTimeMillis();
        long end = now + timeoutMillis;
        long quietSince = now;
        while (now - quietSince < quietMillis && now < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(intent).withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (busy) {
                quietSince = now;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            now = System.currentTimeMillis();
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) {
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
