/*
 * Main screen of the VPN client. On creation it wires the buttons, listens for tunnel state
 * broadcasts, asks once for a name and phone, then fetches the subscription and the direct-app
 * rules and registers a push token. Retrofit callbacks write server data into LocalStore while
 * updating the views. Connect, reconnect, mode and server changes read the config, mode and
 * package list back from LocalStore and hand them to WgTunnelService as intents. The `connecting`
 * flag covers the gap between starting the service and its state broadcast.
 */
package com.example.wireguardsbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wireguardsbp.api.ApiClient;
import com.example.wireguardsbp.api.AppRulesResponse;
import com.example.wireguardsbp.api.ClientProfileRequest;
import com.example.wireguardsbp.api.ClientProfileResponse;
import com.example.wireguardsbp.api.PaymentRequest;
import com.example.wireguardsbp.api.PaymentResponse;
import com.example.wireguardsbp.api.ServerChangeRequest;
import com.example.wireguardsbp.api.ServerOption;
import com.example.wireguardsbp.api.ServersResponse;
import com.example.wireguardsbp.api.SubscriptionResponse;
import com.example.wireguardsbp.api.TokenRequest;
import com.example.wireguardsbp.storage.LocalStore;
import com.example.wireguardsbp.vpn.WgTunnelService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends Activity {
    /**
     * Ties the system VPN consent screen's result back to onActivityResult.
     */
    private static final int REQUEST_VPN = 2101;
    /**
     * Stored mode value for routing every app; showMode treats any value other than
     * WgTunnelService.MODE_BLOCKED the same way.
     */
    private static final String MODE_ALL = "all";
    private static final String WHATSAPP_PACKAGE = "com.whatsapp";
    private LocalStore localStore;
    private TextView statusText;
    private TextView subscriptionText;
    private TextView trafficText;
    private TextView pingText;
    private TextView testModeText;
    private Button connectButton;
    private Button serverButton;
    private Button payButton;
    private Button allAppsModeButton;
    private Button blockedAppsModeButton;
    /**
     * Set only in connect and cleared by any state broadcast; showStatus reads it only while not
     * connected, to choose between the connecting and not-connected texts.
     */
    private boolean connecting;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast ends the pending state, whether the tunnel came up or not; a missing
            // extra counts as disconnected.
            connecting = false;
            showStatus(intent.getBooleanExtra(WgTunnelService.EXTRA_CONNECTED, false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        localStore = new LocalStore(this);

        statusText = findViewById(R.id.statusText);
        subscriptionText = findViewById(R.id.subscriptionText);
        trafficText = findViewById(R.id.trafficText);
        pingText = findViewById(R.id.pingText);
        testModeText = findViewById(R.id.testModeText);
        connectButton = findViewById(R.id.connectButton);
        serverButton = findViewById(R.id.serverButton);
        payButton = findViewById(R.id.payButton);
        allAppsModeButton = findViewById(R.id.allAppsModeButton);
        blockedAppsModeButton = findViewById(R.id.blockedAppsModeButton);
        Button refreshButton = findViewById(R.id.refreshButton);
        Button supportButton = findViewById(R.id.supportButton);
        Button whatsappButton = findViewById(R.id.whatsappButton);

        connectButton.setOnClickListener(v -> toggleConnection());
        refreshButton.setOnClickListener(v -> loadSubscription());
        serverButton.setOnClickListener(v -> chooseServer());
        allAppsModeButton.setOnClickListener(v -> changeMode(MODE_ALL));
        blockedAppsModeButton.setOnClickListener(v -> changeMode(WgTunnelService.MODE_BLOCKED));
        payButton.setOnClickListener(v -> createPayment());
        supportButton.setOnClickListener(v -> startActivity(new Intent(this, SupportActivity.class)));
        whatsappButton.setOnClickListener(v -> openWhatsapp());

        // The first status is read from the service's static flag, since a broadcast sent before
        // this registration is never received.
        registerReceiver(stateReceiver, new IntentFilter(WgTunnelService.ACTION_STATE_CHANGED));
        showStatus(WgTunnelService.isConnected());
        showMode();
        // The profile dialog stays open while the requests below run with the current userId;
        // sendProfile may later replace that id and load again.
        if (!localStore.hasClientProfile()) askProfile();
        loadSubscription();
        loadAppRules();
        registerPushToken();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    /**
     * The dialog cannot be dismissed: an empty name or phone (after trim, so "  " counts as empty)
     * shows a toast and opens a fresh dialog. Only a fully filled form is saved and sent.
     */
    private void askProfile() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        EditText nameInput = new EditText(this);
        nameInput.setHint("Имя");
        EditText phoneInput = new EditText(this);
        phoneInput.setHint("Телефон");
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        form.addView(nameInput);
        form.addView(phoneInput);
        new AlertDialog.Builder(this)
                .setTitle("Ваши данные")
                .setView(form)
                .setCancelable(false)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    String name = nameInput.getText().toString().trim();
                    String phone = phoneInput.getText().toString().trim();
                    if (name.isEmpty() || phone.isEmpty()) {
                        toast("Укажите имя и телефон");
                        askProfile();
                        return;
                    }
                    localStore.saveClientProfile(name, phone);
                    sendProfile();
                })
                .show();
    }

    /**
     * Sends the stored identity with the hashed device id, model, OS release and app version. A
     * non-2xx answer or a profile that was not restored changes nothing. Only a transport failure
     * shows a toast, and the profile is already saved locally by then.
     */
    private void sendProfile() {
        ClientProfileRequest request = new ClientProfileRequest(localStore.userId(), localStore.clientName(),
                localStore.clientPhone(), deviceIdHash(), Build.MODEL, Build.VERSION.RELEASE, BuildConfig.VERSION_NAME);
        ApiClient.service().saveClientProfile(request).enqueue(new Callback<ClientProfileResponse>() {
            @Override public void onResponse(Call<ClientProfileResponse> call, Response<ClientProfileResponse> response) {
                // A restored profile is an earlier client of this device or phone: its id is adopted.
                if (response.isSuccessful() && response.body() != null && response.body().restored) {
                    // The user id is replaced before the reload, so the subscription is fetched
                    // for the restored client.
                    localStore.saveUserId(response.body().userId);
                    loadSubscription();
                }
            }
            @Override public void onFailure(Call<ClientProfileResponse> call, Throwable t) {
                toast("Сервер недоступен");
            }
        });
    }

    /**
     * Returns the SHA-256 of ANDROID_ID as 64 lowercase hex characters (32 bytes, two characters
     * each). Null comes back when the id is unavailable or SHA-256 is missing, and the request
     * then carries null.
     */
    private String deviceIdHash() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) return null;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(androidId.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints a negative byte as its unsigned value, so -1 becomes "ff" and 10
                // becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    private void loadSubscription() {
        // The loading text stays until a callback replaces it with either the server label or the
        // offline label.
        serverButton.setText(R.string.server_loading);
        ApiClient.service().getSubscription(localStore.userId()).enqueue(new Callback<SubscriptionResponse>() {
            @Override public void onResponse(Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {
                // A non-2xx answer, an empty body or a transport failure all fall back to the
                // offline view.
                if (response.isSuccessful() && response.body() != null) showSubscription(response.body());
                else showOffline();
            }
            @Override public void onFailure(Call<SubscriptionResponse> call, Throwable t) {
                showOffline();
            }
        });
    }

    /**
     * Saves first, so the offline view and a later connect see the new expiry, server and configs.
     * A failed save only shows a toast, and the screen is still filled in.
     */
    private void showSubscription(SubscriptionResponse subscription) {
        try {
            localStore.saveSubscription(subscription.expiryDate, subscription.serverId,
                    subscription.wireguardConfig, subscription.wireguardConfigs);
        } catch (IOException ex) {
            toast("Не удалось сохранить настройки VPN");
        }
        subscriptionText.setText(getString(R.string.subscription_until, orDash(subscription.expiryDate),
                subscription.daysLeft == null ? 0 : subscription.daysLeft));
        trafficText.setText(getString(R.string.traffic_template, size(subscription.totalTrafficBytes),
                size(subscription.trafficLimitBytes), size(subscription.rxBytes), size(subscription.txBytes)));
        pingText.setText(subscription.serverPingMs == null ? getString(R.string.ping_empty)
                : getString(R.string.ping_template, Math.round(subscription.serverPingMs)));
        testModeText.setVisibility(subscription.testMode ? View.VISIBLE : View.GONE);
        boolean noPriceText = subscription.paymentButtonText == null || subscription.paymentButtonText.trim().isEmpty();
        // A null or blank server text falls back to the default pay label.
        payButton.setText(noPriceText ? getString(R.string.pay) : subscription.paymentButtonText);
        serverButton.setText(getString(R.string.server_label,
                orDash(subscription.serverName == null ? subscription.serverId : subscription.serverName)));
    }

    // Without the server the saved expiry date stays on screen.
    private void showOffline() {
        subscriptionText.setText(getString(R.string.subscription_unknown, orDash(localStore.expiryDate())));
        trafficText.setText(R.string.traffic_empty);
        pingText.setText(R.string.ping_empty);
        serverButton.setText(getString(R.string.server_label, orDash(localStore.selectedServerId())));
    }

    /**
     * The package list is saved only on success. A failure leaves whatever LocalStore already
     * holds.
     */
    private void loadAppRules() {
        ApiClient.service().appRules().enqueue(new Callback<AppRulesResponse>() {
            @Override public void onResponse(Call<AppRulesResponse> call, Response<AppRulesResponse> response) {
                if (response.isSuccessful() && response.body() != null) localStore.saveAutoPackages(response.body().packages);
            }
            @Override public void onFailure(Call<AppRulesResponse> call, Throwable t) {}
        });
    }

    private void chooseServer() {
        ApiClient.service().servers().enqueue(new Callback<ServersResponse>() {
            @Override public void onResponse(Call<ServersResponse> call, Response<ServersResponse> response) {
                // The body is read before the success check; Retrofit gives no body for a non-2xx
                // answer, so such an answer also lands in the toast branch.
                List<ServerOption> servers = response.body() == null ? null : response.body().servers;
                if (!response.isSuccessful() || servers == null || servers.isEmpty()) {
                    toast("Список серверов недоступен");
                    return;
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.server_select_title)
                        .setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, servers),
                                (dialog, which) -> changeServer(servers.get(which)))
                        .show();
            }
            @Override public void onFailure(Call<ServersResponse> call, Throwable t) {
                toast("Сервер недоступен");
            }
        });
    }

    /**
     * The backend switches the server and returns the subscription. showSubscription stores the
     * returned configs, then activateServer selects the chosen one. An IOException there means no
     * config for that server: a toast, and no reconnect.
     */
    private void changeServer(ServerOption server) {
        ApiClient.service().changeServer(new ServerChangeRequest(localStore.userId(), server.id)).enqueue(new Callback<SubscriptionResponse>() {
            @Override public void onResponse(Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    toast("Не удалось сменить сервер");
                    return;
                }
                showSubscription(response.body());
                try {
                    localStore.activateServer(server.id);
                } catch (IOException ex) {
                    toast("Для этого сервера нет настроек VPN");
                    return;
                }
                // A tunnel that is down picks up the new server at the next connect.
                if (WgTunnelService.isConnected()) reconnect();
            }
            @Override public void onFailure(Call<SubscriptionResponse> call, Throwable t) {
                toast("Сервер недоступен");
            }
        });
    }

    /**
     * The mode is saved and the buttons are redrawn at once. A running tunnel is rebuilt with it;
     * otherwise connect reads it later.
     */
    private void changeMode(String mode) {
        localStore.saveVpnMode(mode);
        showMode();
        if (WgTunnelService.isConnected()) reconnect();
    }

    private void showMode() {
        // An unset mode is not MODE_BLOCKED, so it highlights the all-apps button.
        boolean blocked = WgTunnelService.MODE_BLOCKED.equals(localStore.vpnMode());
        allAppsModeButton.setBackgroundResource(blocked ? R.drawable.mode_button_normal : R.drawable.mode_button_selected);
        blockedAppsModeButton.setBackgroundResource(blocked ? R.drawable.mode_button_selected : R.drawable.mode_button_normal);
    }

    private void toggleConnection() {
        if (WgTunnelService.isConnected()) {
            // The service's state broadcast, not this method, updates the screen after the
            // disconnect.
            startService(WgTunnelService.disconnectIntent(this));
            return;
        }
        // Checked before asking consent, so an unpaid user never sees the system dialog.
        if (wireGuardConfig() == null) {
            toast("Нет настроек VPN: оплатите подписку");
            return;
        }
        // The system asks the user once to allow this app's VPN.
        Intent consent = VpnService.prepare(this);
        // Null means consent was already granted, so connect runs at once. Otherwise the answer
        // arrives in onActivityResult.
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            connect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused consent does nothing, and the status stays as it was.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) connect();
    }

    /**
     * Reads the config again, since it may have changed while the consent screen was open. The
     * text shows connecting until the service broadcasts.
     */
    private void connect() {
        String config = wireGuardConfig();
        if (config == null) return;
        connecting = true;
        showStatus(false);
        startService(WgTunnelService.connectIntent(this, config, localStore.vpnMode(), localStore.autoPackages()));
    }

    /**
     * Unlike connect, it leaves `connecting` unset, so the status text keeps its current value
     * until the broadcast.
     */
    private void reconnect() {
        String config = wireGuardConfig();
        if (config == null) return;
        startService(WgTunnelService.reconnectIntent(this, config, localStore.vpnMode(), localStore.autoPackages()));
    }

    private String wireGuardConfig() {
        try {
            return localStore.wireGuardConfig();
        } catch (IOException ex) {
            // Callers read null as "no config".
            return null;
        }
    }

    private void showStatus(boolean connected) {
        statusText.setText(connected ? R.string.connected : connecting ? R.string.connecting : R.string.not_connected);
        // Green only when connected; connecting and not connected both use the accent red.
        statusText.setTextColor(getColor(connected ? R.color.connected_green : R.color.accent_red));
        connectButton.setText(connected ? R.string.disconnect : R.string.connect);
    }

    private void createPayment() {
        ApiClient.service().createPayment(new PaymentRequest(localStore.userId())).enqueue(new Callback<PaymentResponse>() {
            @Override public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                // A missing payment URL counts as a failure. The page opens in whatever app
                // handles ACTION_VIEW.
                if (response.isSuccessful() && response.body() != null && response.body().paymentUrl != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.body().paymentUrl)));
                } else {
                    toast("Не удалось создать платёж");
                }
            }
            @Override public void onFailure(Call<PaymentResponse> call, Throwable t) {
                toast("Сервер недоступен");
            }
        });
    }

    private void openWhatsapp() {
        // Null when the package is not installed or has no launcher activity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(WHATSAPP_PACKAGE);
        if (intent == null) {
            toast("WhatsApp не установлен");
            return;
        }
        startActivity(intent);
    }

    private void registerPushToken() {
        // The token is sent with the user id current at that moment. A failure to fetch the token
        // has no listener, and registration errors are ignored.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                ApiClient.service().registerToken(new TokenRequest(localStore.userId(), token)).enqueue(new Callback<Void>() {
                    @Override public void onResponse(Call<Void> call, Response<Void> response) {}
                    @Override public void onFailure(Call<Void> call, Throwable t) {}
                }));
    }

    /**
     * Locale-aware short byte size, such as "5.0 MB".
     */
    private String size(long bytes) { return Formatter.formatShortFileSize(this, bytes); }
    /**
     * Null, empty or whitespace-only values become an em dash.
     */
    private String orDash(String value) { return value == null || value.trim().isEmpty() ? "—" : value; }
    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
}
