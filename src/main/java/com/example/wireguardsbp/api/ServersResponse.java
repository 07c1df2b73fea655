/*
 * Server list from api/servers, which has no default, so a missing field leaves it null.
 */
package com.example.wireguardsbp.api;

import java.util.List;

public class ServersResponse {
    public List<ServerOption> servers;
}
