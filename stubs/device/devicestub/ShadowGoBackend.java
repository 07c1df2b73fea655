/*
 * Stand-in for the VPN device: a Robolectric shadow of WireGuard's GoBackend, whose constructor
 * loads the Android-only native library wg-go. This one loads nothing and brings up no interface:
 * setState keeps the tunnel's state and config and calls tunnel.onStateChange as the real backend
 * does, and getState answers from it. There is one device; tests clear it with reset().
 */
package devicestub;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    private static final List<Tunnel.State> changes = new CopyOnWriteArrayList<>();
    private static volatile Tunnel currentTunnel;
    private static volatile Config currentConfig;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        Tunnel.State original = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) {
            state = original == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        if (state == original && config == currentConfig) {
            return original;
        }
        if (state == Tunnel.State.UP) {
            if (config == null) {
                throw new IllegalArgumentException("No config to bring the tunnel up");
            }
            currentTunnel = tunnel;
            currentConfig = config;
        } else if (tunnel == currentTunnel) {
            currentTunnel = null;
            currentConfig = null;
        } else {
            return original;
        }
        changes.add(state);
        tunnel.onStateChange(state);
        return state;
    }

    @Implementation
    protected Tunnel.State getState(Tunnel tunnel) {
        return tunnel == currentTunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /** The config of the tunnel that is up, or null. */
    public static Config upConfig() {
        return currentConfig;
    }

    /** Each state the device went to, in order. */
    public static List<Tunnel.State> changes() {
        return changes;
    }

    public static void reset() {
        changes.clear();
        currentTunnel = null;
        currentConfig = null;
    }
}
