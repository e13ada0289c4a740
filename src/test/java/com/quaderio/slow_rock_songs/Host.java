package com.quaderio.slow_rock_songs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host side of the tests: it runs the services that the app starts, one instance per
 * service class as Android keeps them, and collects the local broadcasts of the given actions.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private int startId;

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Lets the services finish, destroys them and stops listening. The local broadcast manager
     * outlives a test, so a late broadcast or a receiver left registered would reach the next test.
     */
    void shutdown() {
        settle();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Copies a test resource into the app's private files under the given name; returns its path. */
    String copyResource(String resource, String filename) throws IOException {
        File file = new File(app.getFilesDir(), filename);
        try (InputStream in = Host.class.getResourceAsStream("/" + resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getAbsolutePath();
    }

    /** Starts the given service as Android would. */
    @SuppressWarnings("unchecked")
    Service start(Intent intent) {
        try {
            Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            Service service = services.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get());
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the services the app started and the main looper once. */
    void step() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds. */
    void until(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + ", got " + broadcasts);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Steps until a broadcast of the action arrives, and takes it. */
    Intent await(String action) {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    broadcasts.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }, action);
        return found[0];
    }

    /** Steps until nothing more arrives for a while, and returns what arrived. */
    List<Intent> settle() {
        for (int quiet = 0; quiet < 20; quiet++) {
            int count = broadcasts.size();
            step();
            if (broadcasts.size() != count) {
                quiet = 0;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return broadcasts;
    }
}
