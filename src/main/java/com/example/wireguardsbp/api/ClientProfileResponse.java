/*
 * Reply to saveClientProfile, holding a userId string and a restored flag.
 */
package com.example.wireguardsbp.api;

public class ClientProfileResponse {
    public String userId;
    public boolean restored;
}
