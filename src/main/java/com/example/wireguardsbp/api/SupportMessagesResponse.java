/*
 * Messages from api/support/messages, which are empty rather than null when the reply omits the
 * field.
 */
package com.example.wireguardsbp.api;

import java.util.ArrayList;
import java.util.List;

public class SupportMessagesResponse {
    public List<SupportMessage> messages = new ArrayList<>();
}
