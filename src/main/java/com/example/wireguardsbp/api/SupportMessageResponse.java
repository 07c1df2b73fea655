/*
 * Reply to sendSupportMessage that wraps the single message the server returns.
 */
package com.example.wireguardsbp.api;

public class SupportMessageResponse {
    public SupportMessage message;
}
