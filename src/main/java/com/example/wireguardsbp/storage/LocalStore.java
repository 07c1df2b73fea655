/*
 * Keeps the app's client state on the device. A private SharedPreferences file holds the user id,
 * expiry, contact profile, VPN mode, per-server WireGuard configs under a key prefix, the selected
 * server, package lists and the desired tunnel state. The active WireGuard config lives as text in
 * wg.conf in the app's files directory. Only saveSubscription and activateServer write that file,
 * and each copies a cached or supplied config there, so wireGuardConfig() returns whatever was
 * copied most recently. Package lists are stored as one comma-joined string and are split back on
 * read.
 */
package com.example.wireguardsbp.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LocalStore {
    private static final String PREFS_NAME = "wireguard_sbp";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_EXPIRY_DATE = "expiry_date";
    private static final String KEY_CLIENT_NAME = "client_name";
    private static final String KEY_CLIENT_PHONE = "client_phone";
    private static final String KEY_VPN_MODE = "vpn_mode";
    private static final String KEY_CONFIG_PREFIX = "wg_config_";
    private static final String KEY_SELECTED_SERVER = "selected_server";
    private static final String KEY_AUTO_PACKAGES = "auto_packages";
    private static final String KEY_TUNNEL_DESIRED = "tunnel_desired";
    private static final String KEY_TUNNEL_MODE = "tunnel_mode";
    private static final String KEY_TUNNEL_PACKAGES = "tunnel_packages";
    private static final String CONFIG_FILE = "wg.conf";

    /**
     * The application context, so that holding this store never keeps a shorter-lived context such
     * as an Activity alive.
     */
    private final Context context;
    private final SharedPreferences preferences;

    public LocalStore(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates and persists a random UUID on first use. apply() updates the in-memory preferences
     * at once, so a later call in the same process reads the same id.
     */
    public String userId() {
        String saved = preferences.getString(KEY_USER_ID, null);
        if (saved == null) {
            saved = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_USER_ID, saved).apply();
        }
        return saved;
    }

    /**
     * Stores the id trimmed, while null or blank input leaves the current id untouched.
     */
    public void saveUserId(String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            return;
        }
        preferences.edit().putString(KEY_USER_ID, userId.trim()).apply();
    }

    /**
     * Replaces the cached subscription. It writes the expiry, swaps the whole set of per-server
     * configs for the given map, records the selected server when one is named, and then copies
     * the chosen config into wg.conf. Only the final file write throws, and by then the preference
     * edits have already been applied.
     */
    public void saveSubscription(String expiryDate, String selectedServer, String wireGuardConfig, Map<String, String> configs) throws IOException {
        String selected = selectedServer == null ? "" : selectedServer.trim();
        SharedPreferences.Editor editor = preferences.edit().putString(KEY_EXPIRY_DATE, expiryDate);
        // Every previously cached server config is removed first, so a server absent from the new
        // map loses its old config. A key that is put again below in the same editor simply takes
        // the new value.
        for (String key : preferences.getAll().keySet()) {
            if (key != null && key.startsWith(KEY_CONFIG_PREFIX)) {
                editor.remove(key);
            }
        }
        // A blank selection keeps the previously stored server id.
        if (!selected.isEmpty()) {
            editor.putString(KEY_SELECTED_SERVER, selected);
        }
        if (configs != null) {
            for (Map.Entry<String, String> entry : configs.entrySet()) {
                // Keys are trimmed but values are stored as given, and entries with a blank key or
                // a null or blank value are skipped. For example, {" de ": cfg, "fr": ""} stores
                // only wg_config_de.
                String key = entry.getKey() == null ? "" : entry.getKey().trim();
                if (!key.isEmpty() && entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                    editor.putString(KEY_CONFIG_PREFIX + key, entry.getValue());
                }
            }
        }
        String selectedConfig = configs == null || selected.isEmpty() ? null : configs.get(selected);
        editor.apply();
        // apply() has already updated the in-memory preferences, so this lookup sees the new
        // trimmed keys. It catches a selection that matches only after trimming, for example map
        // key " de " with selection "de".
        if (selectedConfig == null) {
            selectedConfig = configForServer(selected);
        }
        // Falls back to the single config when no per-server config was found, and a null or blank
        // result leaves wg.conf as it was.
        saveWireGuardConfig(selectedConfig == null ? wireGuardConfig : selectedConfig);
    }

    public String expiryDate() {
        return preferences.getString(KEY_EXPIRY_DATE, null);
    }

    /**
     * A profile counts only when both the stored name and the stored phone are nonblank.
     */
    public boolean hasClientProfile() {
        return !clientName().trim().isEmpty() && !clientPhone().trim().isEmpty();
    }

    public String clientName() {
        return preferences.getString(KEY_CLIENT_NAME, "");
    }

    public String clientPhone() {
        return preferences.getString(KEY_CLIENT_PHONE, "");
    }

    /**
     * Both fields are stored trimmed, with null saved as an empty string, which makes
     * hasClientProfile report false.
     */
    public void saveClientProfile(String name, String phone) {
        preferences.edit()
                .putString(KEY_CLIENT_NAME, name == null ? "" : name.trim())
                .putString(KEY_CLIENT_PHONE, phone == null ? "" : phone.trim())
                .apply();
    }

    /**
     * Returns "blocked" until a mode is saved, and tunnelMode() falls back to this value.
     */
    public String vpnMode() {
        return preferences.getString(KEY_VPN_MODE, "blocked");
    }

    public void saveVpnMode(String mode) {
        preferences.edit().putString(KEY_VPN_MODE, mode).apply();
    }

    public String selectedServerId() {
        return preferences.getString(KEY_SELECTED_SERVER, null);
    }

    /**
     * Throws before changing anything when the cached config for that id is missing or blank.
     * Otherwise it records the id and copies the config into wg.conf.
     */
    public void activateServer(String serverId) throws IOException {
        String config = configForServer(serverId);
        if (config == null || config.trim().isEmpty()) {
            throw new IOException("Missing WireGuard config for server");
        }
        preferences.edit().putString(KEY_SELECTED_SERVER, serverId).apply();
        saveWireGuardConfig(config);
    }

    /**
     * Blank ids give null, and the id is used untrimmed, so it must match the trimmed key that
     * saveSubscription stored.
     */
    public String configForServer(String serverId) {
        if (serverId == null || serverId.trim().isEmpty()) {
            return null;
        }
        return preferences.getString(KEY_CONFIG_PREFIX + serverId, null);
    }

    /**
     * Stores the non-blank entries trimmed and comma-joined, so [" a ", "", "b"] saves "a,b". A
     * null, empty or all-blank list keeps the earlier value rather than clearing it.
     */
    public void saveAutoPackages(List<String> packages) {
        if (packages == null || packages.isEmpty()) {
            return;
        }
        StringBuilder value = new StringBuilder();
        for (String item : packages) {
            if (item == null || item.trim().isEmpty()) {
                continue;
            }
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(item.trim());
        }
        if (value.length() > 0) {
            preferences.edit().putString(KEY_AUTO_PACKAGES, value.toString()).apply();
        }
    }

    public String[] autoPackages() {
        return splitPackages(preferences.getString(KEY_AUTO_PACKAGES, ""));
    }

    /**
     * Writes everything in one edit. A blank mode or an empty package list removes its key, so
     * tunnelMode() then falls back to vpnMode() and tunnelPackages() returns an empty array.
     */
    public void saveTunnelState(boolean desired, String mode, String[] packages) {
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean(KEY_TUNNEL_DESIRED, desired);
        if (mode == null || mode.trim().isEmpty()) {
            editor.remove(KEY_TUNNEL_MODE);
        } else {
            editor.putString(KEY_TUNNEL_MODE, mode.trim());
        }
        String joined = joinPackages(packages);
        if (joined.isEmpty()) {
            editor.remove(KEY_TUNNEL_PACKAGES);
        } else {
            editor.putString(KEY_TUNNEL_PACKAGES, joined);
        }
        editor.apply();
    }

    public boolean tunnelDesired() {
        return preferences.getBoolean(KEY_TUNNEL_DESIRED, false);
    }

    public String tunnelMode() {
        return preferences.getString(KEY_TUNNEL_MODE, vpnMode());
    }

    public String[] tunnelPackages() {
        return splitPackages(preferences.getString(KEY_TUNNEL_PACKAGES, ""));
    }

    /**
     * After this call tunnelDesired() reads false and the tunnel mode follows vpnMode() again.
     */
    public void clearTunnelState() {
        preferences.edit()
                .remove(KEY_TUNNEL_DESIRED)
                .remove(KEY_TUNNEL_MODE)
                .remove(KEY_TUNNEL_PACKAGES)
                .apply();
    }

    /**
     * Returns "" for null, empty or all-blank input, which saveTunnelState treats as a signal to
     * remove the key.
     */
    private String joinPackages(String[] packages) {
        if (packages == null || packages.length == 0) {
            return "";
        }
        StringBuilder value = new StringBuilder();
        for (String item : packages) {
            if (item == null || item.trim().isEmpty()) {
                continue;
            }
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(item.trim());
        }
        return value.toString();
    }

    /**
     * Splits on commas and drops blank pieces, so "a,,b" gives [a, b]. An empty or missing value
     * gives an empty array and never null.
     */
    private String[] splitPackages(String value) {
        if (value == null || value.trim().isEmpty()) {
            return new String[0];
        }
        List<String> packages = new ArrayList<>();
        for (String item : value.split(",")) {
            if (item != null && !item.trim().isEmpty()) {
                packages.add(item.trim());
            }
        }
        return packages.toArray(new String[0]);
    }

    /**
     * Reads the whole file in 4 KB chunks and decodes it as UTF-8. A missing or empty file gives
     * null, and read errors propagate as IOException.
     */
    public String wireGuardConfig() throws IOException {
        File config = configFile();
        if (!config.exists()) {
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (FileInputStream input = new FileInputStream(config)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        if (output.size() == 0) {
            return null;
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * FileOutputStream truncates, so each write replaces the whole file. Null or blank input is
     * ignored, which keeps the earlier config in place.
     */
    private void saveWireGuardConfig(String value) throws IOException {
        if (value == null || value.trim().isEmpty()) {
            return;
        }

        try (FileOutputStream output = new FileOutputStream(configFile())) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A new File is built on each call, so whether it exists is checked only when it is read.
     */
    private File configFile() {
        return new File(context.getFilesDir(), CONFIG_FILE);
    }
}
