/*
 * One server entry, whose toString shows its name or, when the name is null or blank, its id.
 */
package com.example.wireguardsbp.api;

public class ServerOption {
    public String id;
    public String name;
    public String endpoint;

    @Override
    public String toString() {
        return name == null || name.trim().isEmpty() ? id : name;
    }
}
