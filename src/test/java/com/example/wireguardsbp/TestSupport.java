package com.example.wireguardsbp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.wireguardsbp.vpn.WgTunnelService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** Waits for work that the app hands to other threads, and runs its service as Android would. */
public final class TestSupport {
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

    public static ServiceController<WgTunnelService> startService(Intent intent) {
        return Robolectric.buildService(WgTunnelService.class, intent).create().startCommand(0, 1);
    }

    /** Brings the tunnel down and waits until the service has stopped itself. */
    public static void disconnect() {
        WgTunnelService service = startService(WgTunnelService.disconnectIntent(
                org.robolectric.RuntimeEnvironment.getApplication())).get();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }
}
