/*
 * Reply from api/payment/create that carries a single paymentUrl string.
 */
package com.example.wireguardsbp.api;

public class PaymentResponse {
    public String paymentUrl;
}
