/*
 * Immutable body for api/client/profile that carries the user id, the contact name and phone,
 * deviceIdHash, and the device, Android and app versions. Gson serializes each final field under
 * its own name. Nothing is trimmed or checked here, so callers must pass the values exactly as
 * they are to be sent.
 */
package com.example.wireguardsbp.api;

public class ClientProfileRequest {
    public final String userId;
    public final String name;
    public final String phone;
    public final String deviceIdHash;
    public final String deviceModel;
    public final String androidVersion;
    public final String appVersion;

    public ClientProfileRequest(String userId, String name, String phone,
                                String deviceIdHash, String deviceModel,
                                String androidVersion, String appVersion) {
        this.userId = userId;
        this.name = name;
        this.phone = phone;
        this.deviceIdHash = deviceIdHash;
        this.deviceModel = deviceModel;
        this.androidVersion = androidVersion;
        this.appVersion = appVersion;
    }
}
