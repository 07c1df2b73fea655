package com.example.wireguardsbp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.wireguardsbp.vpn.WgTunnelService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/** Waits for work that the app hands to other threads, and runs its service as Android would. */
public final class TestSupport {
    private static ServiceController<WgTunnelService> running;
    private static int startId;

    private TestSupport() {
    }

    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Hands the intent to the running service, as Android does, or creates the service first, and
     * waits until the service's worker thread has done what the intent asked.
     */
    public static WgTunnelService startService(Intent intent) {
        if (running == null) {
            running = Robolectric.buildService(WgTunnelService.class, intent).create();
        } else {
            running.withIntent(intent);
        }
        WgTunnelService service = running.startCommand(0, ++startId).get();
        try {
            Field worker = WgTunnelService.class.getDeclaredField("EXECUTOR");
            worker.setAccessible(true);
            ((ExecutorService) worker.get(null)).submit(() -> { }).get();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Brings the tunnel down and ends the service. */
    public static void disconnect() {
        startService(WgTunnelService.disconnectIntent(RuntimeEnvironment.getApplication()));
        destroyService();
    }

    /** Ends the service as the system does, e.g. after a VPN revoke. */
    public static void destroyService() {
        running.destroy();
        running = null;
    }
}
