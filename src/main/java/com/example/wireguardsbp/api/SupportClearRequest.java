/*
 * Body for api/support/clear that names the user whose support messages are cleared.
 */
package com.example.wireguardsbp.api;

public class SupportClearRequest {
    public final String userId;

    public SupportClearRequest(String userId) {
        this.userId = userId;
    }
}
