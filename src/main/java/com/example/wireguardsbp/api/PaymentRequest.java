/*
 * Body for api/payment/create that names only the user the payment is for.
 */
package com.example.wireguardsbp.api;

public class PaymentRequest {
    public final String userId;

    public PaymentRequest(String userId) {
        this.userId = userId;
    }
}
