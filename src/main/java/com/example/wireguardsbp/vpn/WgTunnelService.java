/*
 * Runs a WireGuard tunnel as a foreground VPN service, bringing it up or down through GoBackend on
 * connect, reconnect and disconnect intents and reporting each change as a broadcast limited to
 * this app. onStartCommand records each request in instance fields and persists the wish through
 * LocalStore. The backend work then runs as jobs on one shared single-thread executor, so they
 * execute one at a time in submission order. Static flags (connected, connecting,
 * desiredConnected) link the start path, the tunnel callback and the retry timer. While a
 * connection is wanted, drops and failures lead to retries with growing delays, and a sticky
 * restart reloads the saved request.
 */
package com.example.wireguardsbp.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.wireguardsbp.MainActivity;
import com.example.wireguardsbp.R;
import com.example.wireguardsbp.storage.LocalStore;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WgTunnelService extends GoBackend.VpnService {

    public static final String ACTION_CONNECT = "com.example.wireguardsbp.CONNECT";
    public static final String ACTION_RECONNECT = "com.example.wireguardsbp.RECONNECT";
    public static final String ACTION_DISCONNECT = "com.example.wireguardsbp.DISCONNECT";
    public static final String ACTION_STATE_CHANGED = "com.example.wireguardsbp.STATE_CHANGED";
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_PACKAGES = "packages";
    public static final String EXTRA_CONNECTED = "connected";
    /**
     * Only this mode value rewrites the config to exclude apps; any other mode, including null,
     * passes the config through unchanged.
     */
    public static final String MODE_BLOCKED = "blocked";

    private static final String TAG = "WgTunnelService";
    private static final String CHANNEL_ID = "wireguard_vpn";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Indexed by reconnectAttempt; any attempt past the last index keeps reusing the final 30 s
     * delay.
     */
    private static final long[] RECONNECT_DELAYS_MS = {3_000, 5_000, 10_000, 20_000, 30_000};
    /**
     * Static, so jobs from every service instance share one queue and a new instance cannot start
     * backend work alongside an old one.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Default exclusion list used in blocked mode when the caller supplies no packages; only
     * entries installed on the device reach the config.
     */
    private static final String[] DIRECT_AUTO_PACKAGES = {
            "ru.rostel",
            "ru.yandex.music",
            "ru.kinopoisk",
            "com.vkontakte.android",
            "ru.oneme.app",
            "ru.vk.video",
            "ru.vk.store",
            "ru.ok.android",
            "ru.rutube.app",
            "ru.rt.video.app.mobile",
            "ru.litres.android",
            "ru.ozon.app.android",
            "com.wildberries.ru",
            "com.avito.android",
            "com.lamoda.lite",
            "ru.yandex.lavka",
            "ru.samokat.android",
            "ru.sbermegamarket",
            "ru.lenta.lentochka",
            "ru.vkusvill",
            "ru.magnit.market",
            "ru.detmir.dmbonus",
            "ru.dixy.app",
            "ru.vseinstrumenti",
            "com.idamob.tinkoff.android",
            "ru.sberbankmobile",
            "ru.vtb24.mobilebanking.android",
            "ru.alfabank.mobile.android",
            "ru.yandex.pay",
            "ru.mts.mymts",
            "ru.megafon.mlk",
            "ru.yandex.yandexmaps",
            "com.yandex.browser",
            "ru.yandex.weatherplugin",
            "ru.dublgis.dgismobile",
            "ru.rzd.pass",
            "ru.mos.parking",
            "ru.aviasales",
            "ru.hh.android",
            "ru.cian.main"
    };
    /**
     * These are kept inside the tunnel even if a caller's list names them.
     */
    private static final String[] ALWAYS_VPN_PACKAGES = {
            "com.whatsapp",
            "com.whatsapp.w4b"
    };

    /**
     * Static and volatile because they are written on the executor thread, read on the main
     * thread, and must survive a service instance being replaced.
     */
    private static volatile boolean connected;
    private static volatile boolean connecting;
    private static volatile boolean desiredConnected;
    private static volatile int reconnectAttempt;
    /**
     * Created lazily on the executor thread and then reused by later instances.
     */
    private static GoBackend backend;

    /**
     * Retries are posted to the main looper, the same thread that handles start commands, so
     * connect() always runs there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last request is kept in memory so a timed retry can repeat it without a new intent.
     */
    private String lastConfigText;
    private String lastMode;
    private String[] lastPackages;

    /**
     * The wish is checked again when the timer fires, because a disconnect may arrive after the
     * retry was posted.
     */
    private final Runnable reconnectRunnable = () -> {
        if (!desiredConnected || lastConfigText == null || lastConfigText.trim().isEmpty()) {
            return;
        }
        restartTunnel();
    };

    public static boolean isConnected() {
        return connected;
    }

    public static Intent connectIntent(Context context, String configText, String mode) {
        // An empty package array means the default list is used in blocked mode.
        return connectIntent(context, configText, mode, new String[0]);
    }

    public static Intent connectIntent(Context context, String configText, String mode, String[] packages) {
        Intent intent = new Intent(context, WgTunnelService.class);
        intent.setAction(ACTION_CONNECT);
        intent.putExtra(EXTRA_CONFIG, configText);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_PACKAGES, packages);
        return intent;
    }

    /**
     * Same extras as a connect, but it always takes the tunnel down before bringing it up, even
     * when it is not currently up.
     */
    public static Intent reconnectIntent(Context context, String configText, String mode, String[] packages) {
        Intent intent = connectIntent(context, configText, mode, packages);
        intent.setAction(ACTION_RECONNECT);
        return intent;
    }

    public static Intent disconnectIntent(Context context) {
        Intent intent = new Intent(context, WgTunnelService.class);
        intent.setAction(ACTION_DISCONNECT);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel must exist before startForeground on O and later; foreground status is taken
        // on every start, before any tunnel work.
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, notification());
        super.onStartCommand(intent, flags, startId);

        // A START_STICKY restart delivers a null intent, so such starts fall back to the request
        // saved in LocalStore.
        if (intent == null || intent.getAction() == null) {
            restoreLastConnection();
            return START_STICKY;
        }

        if (ACTION_CONNECT.equals(intent.getAction())) {
            String configText = intent.getStringExtra(EXTRA_CONFIG);
            String mode = intent.getStringExtra(EXTRA_MODE);
            String[] packages = intent.getStringArrayExtra(EXTRA_PACKAGES);
            // The wish is set before connect so a failure inside the job schedules a retry, and
            // any pending retry is cancelled so it cannot start a second attempt.
            desiredConnected = true;
            rememberLastConnection(configText, mode, packages);
            // Only mode and packages are saved here; a restore later reads the config text from
            // LocalStore's own config.
            saveDesiredConnection(mode, packages);
            cancelReconnect();
            connect(configText, mode, packages);
        } else if (ACTION_RECONNECT.equals(intent.getAction())) {
            String configText = intent.getStringExtra(EXTRA_CONFIG);
            String mode = intent.getStringExtra(EXTRA_MODE);
            String[] packages = intent.getStringArrayExtra(EXTRA_PACKAGES);
            desiredConnected = true;
            rememberLastConnection(configText, mode, packages);
            saveDesiredConnection(mode, packages);
            cancelReconnect();
            reconnect(configText, mode, packages);
        } else if (ACTION_DISCONNECT.equals(intent.getAction())) {
            disconnect();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // A retry, pending or posted by the DOWN that the backend reports as the service ends,
        // must not run on this destroyed instance. A sticky restart reloads the wish from LocalStore.
        desiredConnected = false;
        cancelReconnect();
        connected = false;
        sendStateBroadcast(false);
        super.onDestroy();
    }

    /**
     * This single Tunnel object is passed to every backend call, so UP, DOWN and state callbacks
     * all refer to the same tunnel.
     */
    private final Tunnel tunnel = new Tunnel() {
        @Override
        public String getName() {
            return "wg-subscription";
        }

        @Override
        public void onStateChange(State newState) {
            // Every state other than UP counts as disconnected.
            connected = newState == State.UP;
            sendStateBroadcast(connected);
            if (connected) {
                reconnectAttempt = 0;
            } else if (desiredConnected && !connecting) {
                scheduleReconnect();
            }
        }
    };

    /**
     * An empty config stops the service instead of connecting, and a request arriving while
     * another job runs is dropped rather than queued.
     */
    private void connect(String configText, String mode, String[] packages) {
        if (configText == null || configText.trim().isEmpty()) {
            stopSelf();
            sendStateBroadcast(false);
            return;
        }
        if (connecting) {
            return;
        }

        connecting = true;
        EXECUTOR.execute(() -> {
            try {
                if (backend == null) {
                    backend = new GoBackend(getApplicationContext());
                }
                String effectiveConfig = applyAppMode(configText, mode, packages);
                // A malformed config throws here, and the catch below turns that into a timed
                // retry.
                Config config = Config.parse(new ByteArrayInputStream(effectiveConfig.getBytes(StandardCharsets.UTF_8)));
                // When a tunnel is already up, it is taken down first and the code waits 700 ms
                // before bringing it up with the new config.
                if (connected) {
                    backend.setState(tunnel, Tunnel.State.DOWN, null);
                    connected = false;
                    sendStateBroadcast(false);
                    Thread.sleep(700);
                }
                backend.setState(tunnel, Tunnel.State.UP, config);
                // A successful UP resets the retry delay back to its first step.
                reconnectAttempt = 0;
            } catch (Exception exception) {
                Log.e(TAG, "Failed to connect WireGuard tunnel", exception);
                connected = false;
                sendStateBroadcast(false);
                scheduleReconnect();
            } finally {
                // Cleared even after a failure, so later requests and retries are not ignored.
                connecting = false;
            }
        });
    }

    private void reconnect(String configText, String mode, String[] packages) {
        if (configText == null || configText.trim().isEmpty()) {
            stopSelf();
            sendStateBroadcast(false);
            return;
        }
        if (connecting) {
            return;
        }

        connecting = true;
        EXECUTOR.execute(() -> {
            try {
                if (backend == null) {
                    backend = new GoBackend(getApplicationContext());
                }
                String effectiveConfig = applyAppMode(configText, mode, packages);
                Config config = Config.parse(new ByteArrayInputStream(effectiveConfig.getBytes(StandardCharsets.UTF_8)));
                backend.setState(tunnel, Tunnel.State.DOWN, null);
                connected = false;
                sendStateBroadcast(false);
                Thread.sleep(700);
                backend.setState(tunnel, Tunnel.State.UP, config);
                reconnectAttempt = 0;
            } catch (Exception exception) {
                Log.e(TAG, "Failed to reconnect WireGuard tunnel", exception);
                connected = false;
                sendStateBroadcast(false);
                scheduleReconnect();
            } finally {
                connecting = false;
            }
        });
    }

    // In blocked mode, installed direct apps are excluded from the tunnel via the [Interface] section.
    private String applyAppMode(String configText, String mode, String[] configuredPackages) {
        if (!MODE_BLOCKED.equals(mode)) {
            return configText;
        }
        List<String> installedPackages = installedDirectPackages(configuredPackages);
        if (installedPackages.isEmpty()) {
            return configText;
        }
        // For example, with installed packages a and b, "[Interface]\nKey = k\n\n[Peer]\n..."
        // becomes "[Interface]\nKey = k\nExcludedApplications = a,b\n\n[Peer]\n...", because the
        // interface part is trimmed and the peer part keeps its leading newline.
        String line = "ExcludedApplications = " + String.join(",", installedPackages) + "\n";
        int interfaceIndex = configText.indexOf("[Interface]");
        // Without an [Interface] header, the line is simply put in front of the text.
        if (interfaceIndex < 0) {
            return line + configText;
        }
        // Only a [Peer] header at the start of a line after the interface counts; if none is
        // found, the line goes at the end of the trimmed config.
        int nextSection = configText.indexOf("\n[Peer]", interfaceIndex);
        if (nextSection < 0) {
            return configText.trim() + "\n" + line;
        }
        return configText.substring(0, nextSection).trim() + "\n" + line + configText.substring(nextSection);
    }

    private List<String> installedDirectPackages(String[] configuredPackages) {
        PackageManager packageManager = getPackageManager();
        List<String> packages = new ArrayList<>();
        // A null or empty list falls back to the default list; duplicates are kept, and names are
        // looked up exactly as given.
        for (String packageName : configuredPackages == null || configuredPackages.length == 0
                ? DIRECT_AUTO_PACKAGES : configuredPackages) {
            if (mustUseVpn(packageName)) {
                continue;
            }
            try {
                // Throws NameNotFoundException when the package is not installed, which leaves it
                // out of the result.
                packageManager.getPackageInfo(packageName, 0);
                packages.add(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return packages;
    }

    private boolean mustUseVpn(String packageName) {
        if (packageName == null) {
            return false;
        }
        for (String alwaysVpnPackage : ALWAYS_VPN_PACKAGES) {
            // The comparison trims the name, so padded entries are still kept inside the tunnel.
            if (alwaysVpnPackage.equals(packageName.trim())) {
                return true;
            }
        }
        return false;
    }

    private void disconnect() {
        // The wish and any pending retry are cleared on the main thread first, so the DOWN
        // callback from this job schedules no retry.
        desiredConnected = false;
        cancelReconnect();
        clearLastConnection();
        // Clearing the saved state keeps a later sticky restart from reconnecting.
        new LocalStore(this).clearTunnelState();
        EXECUTOR.execute(() -> {
            try {
                if (backend != null) {
                    backend.setState(tunnel, Tunnel.State.DOWN, null);
                }
            } catch (Exception exception) {
                Log.e(TAG, "Failed to disconnect WireGuard tunnel", exception);
            } finally {
                connected = false;
                sendStateBroadcast(false);
                // The service stops after the DOWN attempt even when that attempt failed.
                stopSelf();
            }
        });
    }

    private void rememberLastConnection(String configText, String mode, String[] packages) {
        lastConfigText = configText;
        lastMode = mode;
        // The array is copied so that later changes by the caller do not change what retries use.
        lastPackages = packages == null ? new String[0] : packages.clone();
    }

    private void clearLastConnection() {
        lastConfigText = null;
        lastMode = null;
        lastPackages = new String[0];
    }

    private void saveDesiredConnection(String mode, String[] packages) {
        new LocalStore(this).saveTunnelState(true, mode, packages);
    }

    private void restoreLastConnection() {
        // Nothing is done while a tunnel is up or being brought up, or when the saved state does
        // not ask for one.
        if (connected || connecting) {
            return;
        }
        LocalStore localStore = new LocalStore(this);
        if (!localStore.tunnelDesired()) {
            return;
        }
        try {
            String config = localStore.wireGuardConfig();
            if (config == null || config.trim().isEmpty()) {
                // A missing saved config clears the saved wish, so later restarts do not keep
                // trying.
                desiredConnected = false;
                localStore.clearTunnelState();
                return;
            }
            String mode = localStore.tunnelMode();
            String[] packages = localStore.tunnelPackages();
            desiredConnected = true;
            rememberLastConnection(config, mode, packages);
            cancelReconnect();
            connect(config, mode, packages);
        } catch (IOException exception) {
            Log.e(TAG, "Failed to restore WireGuard tunnel", exception);
            desiredConnected = false;
            localStore.clearTunnelState();
            sendStateBroadcast(false);
        }
    }

    /**
     * An up tunnel is cycled down and up; otherwise a plain connect is started.
     */
    private void restartTunnel() {
        if (connected) {
            reconnect(lastConfigText, lastMode, lastPackages);
        } else {
            connect(lastConfigText, lastMode, lastPackages);
        }
    }

    private void scheduleReconnect() {
        if (!desiredConnected || lastConfigText == null || lastConfigText.trim().isEmpty()) {
            return;
        }
        cancelReconnect();
        // Attempts 0 through 4 wait 3, 5, 10, 20 and 30 s; attempt 5 and every one after it waits
        // 30 s.
        int index = Math.min(reconnectAttempt, RECONNECT_DELAYS_MS.length - 1);
        long delay = RECONNECT_DELAYS_MS[index];
        reconnectAttempt += 1;
        // Cancelling first means at most one retry is pending at any time.
        handler.postDelayed(reconnectRunnable, delay);
    }

    private void cancelReconnect() {
        handler.removeCallbacks(reconnectRunnable);
    }

    private Notification notification() {
        Intent openAppIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is set on M and later; earlier releases get no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                openAppIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE : 0
        );
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
                .setContentTitle(getString(R.string.vpn_notification_title))
                .setContentText(getString(R.string.vpn_notification_text))
                .setSmallIcon(R.drawable.ic_elbrus_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.vpn_notification_title),
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void sendStateBroadcast(boolean isConnected) {
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CONNECTED, isConnected);
        sendBroadcast(intent);
    }
}
