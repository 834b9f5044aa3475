/*
 * Holds the parameters for opening an invoice flow on one channel. invoiceChannel selects WeChat
 * (0) or Alipay (1), and the remaining fields fall into three marked groups: the WeChat Pay set,
 * the Alipay set and a third set. It is a plain mutable bean with no validation. Callers set the
 * channel and the matching group, then read them back through the accessors.
 */
package com.vellelia.yespaylibrary.invoice.model;

public class YesInvoiceInfo {

    public static final int InvoiceChannel_WXPay = 0;
    /**
     * Each _STR constant pairs a channel number with a display label, but nothing here maps one to
     * the other, so keep both pairs in step when adding a channel.
     */
    public static final String InvoiceChannel_WXPay_STR = "WeChat";

    public static final int InvoiceChannel_Alipay = 1;
    public static final String InvoiceChannel_Alipay_STR = "Alipay";

    public static final int ResultStatus_Success = 0;

    /**
     * Starts at -1, which matches neither channel constant, so a bean whose channel was never set
     * can be told apart from a WeChat one (0).
     */
    private int invoiceChannel = -1;


    //==========微信支付parameter

    private String appID;
    /**
     * Every value in this group is stored exactly as given, timeStamp included as a String, so any
     * formatting is the caller's job.
     */
    private String cardSign;
    private String nonceStr;
    private String signType;
    private String timeStamp;
    private String universalLink;


    public int getInvoiceChannel() {
        return invoiceChannel;
    }

    public void setInvoiceChannel(int invoiceChannel) {
        this.invoiceChannel = invoiceChannel;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getCardSign() {
        return cardSign;
    }

    public void setCardSign(String cardSign) {
        this.cardSign = cardSign;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUniversalLink() {
        return universalLink;
    }

    public void setUniversalLink(String universalLink) {
        this.universalLink = universalLink;
    }

    //==========支付宝parameter

    private String scheme;
    private String alipayUrl;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getAlipayUrl() {
        return alipayUrl;
    }

    public void setAlipayUrl(String alipayUrl) {
        this.alipayUrl = alipayUrl;
    }

    //==========一照一码parameter

    private String einvMerchantId;
    private String isvUrl;
    private String type;

    public String getEinvMerchantId() {
        return einvMerchantId;
    }

    public void setEinvMerchantId(String einvMerchantId) {
        this.einvMerchantId = einvMerchantId;
    }

    public String getIsvUrl() {
        return isvUrl;
    }

    public void setIsvUrl(String isvUrl) {
        this.isvUrl = isvUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
