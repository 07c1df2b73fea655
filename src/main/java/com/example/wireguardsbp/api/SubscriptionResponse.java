/*
 * Subscription reply, also returned by a server change, with the expiry, a map of WireGuard
 * configs plus one single config, the servers and current server, the price, the days left and the
 * traffic counters. Boxed fields stay null when absent, while the long fields read zero.
 */
package com.example.wireguardsbp.api;

import java.util.List;
import java.util.Map;

public class SubscriptionResponse {
    public String expiryDate;
    public Map<String, String> wireguardConfigs;
    public String wireguardConfig;
    public List<ServerOption> servers;
    public String serverId;
    public String serverName;
    public Float serverPingMs;
    public Integer monthlyPriceRub;
    public String paymentButtonText;
    public Integer daysLeft;
    public long totalTrafficBytes;
    public long rxBytes;
    public long txBytes;
    public long trafficLimitBytes;
    public boolean testMode;
}
