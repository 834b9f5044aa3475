/*
 * Holds one payment method as six strings: its type, scheme, app id, logo name, title and
 * subtitle. fromJSON fills all six from one JSON object, and YesPaymentInfo builds its list from
 * these items.
 */
package com.vellelia.yespaylibrary.request.def;

import org.json.JSONObject;

public class YesPayItem {
    private String payType;
    private String scheme;
    private String appId;
    private String payLogoName;
    private String payTitle;
    private String paySubTitle;

    public YesPayItem() {
    }

    public String getPayType() {
        return this.payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getScheme() {
        return this.scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getAppID() {
        return this.appId;
    }

    public void setAppID(String appID) {
        this.appId = appID;
    }

    public String getPayLogoName() {
        return this.payLogoName;
    }

    public void setPayLogoName(String payLogoName) {
        this.payLogoName = payLogoName;
    }

    public String getPayTitle() {
        return this.payTitle;
    }

    public void setPayTitle(String payTitle) {
        this.payTitle = payTitle;
    }

    public String getPaySubTitle() {
        return this.paySubTitle;
    }

    public void setPaySubTitle(String paySubTitle) {
        this.paySubTitle = paySubTitle;
    }

    /**
     * Each field is read with optString, so a key missing from itemObj leaves that field as an
     * empty string rather than null; every field is overwritten, including ones set earlier
     * through the setters.
     */
    public void fromJSON(JSONObject itemObj) {
        this.payType = itemObj.optString("type");
        this.scheme = itemObj.optString("scheme");
        this.appId = itemObj.optString("appId");
        this.payLogoName = itemObj.optString("payLogoName");
        this.payTitle = itemObj.optString("payTitle");
        this.paySubTitle = itemObj.optString("paySubTitle");
    }
}
