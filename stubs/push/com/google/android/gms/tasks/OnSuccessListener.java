/* Stand-in for Google Play services' OnSuccessListener (part of the FirebaseMessaging stand-in). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
