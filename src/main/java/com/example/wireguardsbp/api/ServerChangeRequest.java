/*
 * Body for api/client/server that asks to put the given user on the server with the given id.
 */
package com.example.wireguardsbp.api;

public class ServerChangeRequest {
    public final String userId;
    public final String serverId;

    public ServerChangeRequest(String userId, String serverId) {
        this.userId = userId;
        this.serverId = serverId;
    }
}
