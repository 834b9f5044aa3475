/*
 * Declares the payment operations a caller needs: listing payment methods, creating an order,
 * confirming a result by transaction number, and refunding.
 */
package com.vellelia.yespaylibrary.request;

import com.vellelia.yespaylibrary.request.def.YesPaymentInfo;

import org.json.JSONObject;

public interface IPayRequestService {
    YesPaymentInfo getPaymentInfo();

    JSONObject createPayOrder(String outTradeNo, String totalFee, String body, String payType);

    boolean confirmPayResult(String transactionSn);

    boolean refund(String outTradeNo, String totalFee, String refundFee);
}
