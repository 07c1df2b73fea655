/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging). The real library
 * gets its token from Google's servers, which can't be reached here; this one makes the token on
 * the device, once per process. Only the members that MainActivity calls are here.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }
}
