/*
 * String names of the pay types, which PaySelectActivity compares ignoring case.
 */
package com.vellelia.yespaylibrary;

public class PayType {
    public static final String PAY_WECHAT = "WeChat";
    public static final String PAY_ALIPAY = "Alipay";
    public static final String PAY_WECHAT_QR = "WeChat_QR";
}
