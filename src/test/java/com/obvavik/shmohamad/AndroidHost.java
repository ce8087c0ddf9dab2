package com.obvavik.shmohamad;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android system's part, which Robolectric records but does not play: it creates each service
 * the app starts or binds, delivers the start intents to it, hands bindService the service's own
 * binder, and gives MediaPlayer media info (a duration) for every data source.
 */
final class AndroidHost {
    /**
     * Every data source reports 180000 ms, which the screen shows as "3:00" and uses as the seek
     * bar's max.
     */
    static final int DURATION = 180000;
    /**
     * One instance per service class, keyed by class name, so starts and binds reach the same
     * object until install clears it.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Never reset, so start ids keep rising across installs and each delivered start gets a new
     * one.
     */
    private static int startId;

    private AndroidHost() {
    }

    static void install() {
        services.clear();
        // A new process: the support library's LocalBroadcastManager is a static of the old
        // application, so the receivers of earlier tests' screens and services would still hear.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Both AudioService actions bind to the same instance, created here by service().
        bindable("com.obvavik.shmohamad.audio.action.START", AudioService.class);
        bindable("com.obvavik.shmohamad.audio.action.PLAY", AudioService.class);
        bindable("com.obvavik.shmohamad.AudioCache.action.START", AudioCacheService.class);
    }

    private static void bindable(String action, Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(serviceClass).onBind(intent));
    }

    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // Created on first use; onBind and onStartCommand then go to this object.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return serviceClass.cast(service);
    }

    /** Lets the system run for about the given time, the main looper's clock moving with it. */
    static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Lets the system run until the condition holds (true) or the time is up (false). */
    static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        Application app = RuntimeEnvironment.getApplication();
        // Wall-clock time: each step advances the looper 20 ms and also sleeps 20 ms, so work on
        // other threads gets real time.
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            Intent intent;
            // A start issued during a step is delivered on the next pass, with a fresh start id.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Checked only after a full step, so even a zero timeout runs the system once.
            if (condition.getAsBoolean()) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Records the app's local broadcasts with the given actions, in order of arrival. */
    static List<Intent> record(String... actions) {
        // Filled on the main looper as broadcasts arrive; callers poll it through runUntil.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Never unregistered; the next install drops it along with the broadcast manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
