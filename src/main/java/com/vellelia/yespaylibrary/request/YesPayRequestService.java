/*
 * Sends payment commands to a server-side payment service through one Request built from the app
 * URL. Each public method fills a map with a cmdName and its fields, and doInvokeService wraps
 * that map in the same fixed envelope before sending. The four public methods catch every failure,
 * pass it to DialogHelper.showError with the held activity, and return null or false instead of
 * throwing.
 */
package com.vellelia.yespaylibrary.request;

import android.app.Activity;

import com.vellelia.yes.tools.json.YesJSONUtil;
import com.vellelia.yeslibrary.app.IAppProxy;
import com.vellelia.yeslibrary.proxy.ParameterUtil;
import com.vellelia.yeslibrary.proxy.Request;
import com.vellelia.yeslibrary.ui.base.IForm;
import com.vellelia.yeslibrary.ui.exception.DialogHelper;
import com.vellelia.yespaylibrary.request.def.YesPaymentInfo;
import com.vellelia.yigo.common.util.TypeConvertor;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class YesPayRequestService implements IPayRequestService {
    private final Request request;
    private final IAppProxy appProxy;
    private final Activity curActivity;
    private static final String SERVICE_END = "/servlet";

    /**
     * The constructor throws if building the Request fails; when form is non-null, processPara
     * runs before setFormParas, so the form's paras are read only after refreshParameter has run
     * on them.
     */
    public YesPayRequestService(IForm form, IAppProxy appProxy, Activity curActivity) throws Throwable {
        this.appProxy = appProxy;
        this.curActivity = curActivity;
        this.request = new Request(appProxy, new String[]{appProxy.getAppData().getUrl(), SERVICE_END});
        if (form != null) {
            this.processPara(form);
            this.request.setFormParas(form.getParas());
        }

    }

    private void processPara(IForm form) throws Throwable {
        if (form != null) {
            ParameterUtil util = new ParameterUtil(form);
            util.refreshParameter();
        }

    }

    /**
     * Every command goes out with service InvokeService, cmd InvokeExtService2 and extSvrName
     * PaymentService; only the paras object, converted from the map by YesJSONUtil, differs
     * between calls.
     */
    private Object doInvokeService(HashMap<String, Object> params) throws Throwable {
        return this.request.doRequest(new Object[][]{{"service", "InvokeService"}, {"cmd", "InvokeExtService2"}, {"extSvrName", "PaymentService"}, {"paras", YesJSONUtil.toJSONObject(params)}});
    }

    public YesPaymentInfo getPaymentInfo() {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("cmdName", "GetPaymentInfo");
            params.put("appKey", this.appProxy.getPackageName());
            Object result = this.doInvokeService(params);
            YesPaymentInfo info = new YesPaymentInfo();
            // The response must be a JSONArray; any other type throws ClassCastException, which
            // the catch below turns into an error dialog and a null return.
            info.fromJSON((JSONArray) result);
            return info;
        }catch (Throwable e){
            DialogHelper.showError(this.curActivity, e);
        }
        return null;
    }

    public JSONObject createPayOrder(String outTradeNo, String totalFee, String body, String payType) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("cmdName", "CreatePayOrder");
            params.put("appKey", this.appProxy.getPackageName());
            params.put("type", payType);
            params.put("outTradeNo", outTradeNo);
            params.put("totalFee", totalFee);
            // subject and body both carry the same body argument.
            params.put("subject", body);
            params.put("body", body);
            // The notify address is the app URL with /PayNotify appended, so a base URL ending in
            // /app becomes .../app/PayNotify.
            params.put("notifyUrl", this.appProxy.getAppData().getUrl() + "/PayNotify");
            return (JSONObject) this.doInvokeService(params);
        }catch (Throwable e){
            DialogHelper.showError(this.curActivity, e);
        }
        return null;
    }

    public boolean confirmPayResult(String transactionSn) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            // Only cmdName and transactionSn are sent here; no appKey is included.
            params.put("cmdName", "PayResult");
            params.put("transactionSn", transactionSn);
            Object response = this.doInvokeService(params);
            // The raw response goes to TypeConvertor.toBoolean, and false is also returned after
            // any failure, so false does not tell a failed call from an unconfirmed payment.
            return TypeConvertor.toBoolean(response);
        }catch (Throwable e){
            DialogHelper.showError(this.curActivity, e);
        }
        return false;
    }

    public boolean refund(String outTradeNo, String totalFee, String refundFee) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("cmdName", "Refund");
            params.put("outTradeNo", outTradeNo);
            params.put("appKey", this.appProxy.getPackageName());
            params.put("totalFee", totalFee);
            params.put("refundFee", refundFee);
            Object response = this.doInvokeService(params);
            return TypeConvertor.toBoolean(response);
        }catch (Throwable e){
            DialogHelper.showError(this.curActivity, e);
        }
        return false;
    }
}
