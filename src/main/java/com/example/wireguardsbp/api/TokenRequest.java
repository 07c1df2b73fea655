/*
 * Body for api/client/register-token that pairs a user id with a token.
 */
package com.example.wireguardsbp.api;

public class TokenRequest {
    public final String userId;
    public final String token;

    public TokenRequest(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }
}
