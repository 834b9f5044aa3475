/*
 * One payment channel's action, started from a server prepay result.
 */
package com.vellelia.yespaylibrary.pay;

import org.json.JSONObject;

public interface IPayAction {
    void doPay(JSONObject prePayResult);
}
