/*
 * One support chat message with its sender and text, optional attachment fields and a numeric
 * createdAt value.
 */
package com.example.wireguardsbp.api;

public class SupportMessage {
    public String id;
    public String userId;
    public String clientName;
    public String sender;
    public String text;
    public String attachmentUrl;
    public String attachmentName;
    public String attachmentType;
    public long createdAt;
}
