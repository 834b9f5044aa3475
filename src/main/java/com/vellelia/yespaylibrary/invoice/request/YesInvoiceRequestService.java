/*
 * Sends invoice commands to the server's extension service. Each public call builds a command map,
 * doInvokeService wraps it in a fixed InvokeService request, and the reply is returned as a JSON
 * object or array. The Request is built once in the constructor from the app URL and SERVICE_END,
 * so every call shares it and any form parameters attached there.
 */
package com.vellelia.yespaylibrary.invoice.request;

import com.vellelia.yes.tools.json.YesJSONUtil;
import com.vellelia.yeslibrary.app.IAppProxy;
import com.vellelia.yeslibrary.proxy.ParameterUtil;
import com.vellelia.yeslibrary.proxy.Request;
import com.vellelia.yeslibrary.ui.base.IForm;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class YesInvoiceRequestService {
    private static final String SERVICE_END = "/servlet";

    private final IAppProxy appProxy;

    private final Request request;

    public YesInvoiceRequestService(IForm form, IAppProxy appProxy) throws Throwable {
        this.appProxy = appProxy;
        this.request = new Request(appProxy, new String[]{appProxy.getAppData().getUrl(), SERVICE_END});
        if (form != null) {
            // The form's parameters are refreshed before getParas() is attached to the request;
            // with a null form, no form parameters are attached.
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

    private Object doInvokeService(HashMap<String, Object> map) throws Throwable {
        // The command map travels as the JSON value of "paras", beside the fixed routing keys
        // service, cmd and extSvrName.
        return this.request.doRequest(new Object[][]{{"service", "InvokeService"}, {"cmd", "InvokeExtService2"}, {"extSvrName", "InvoicementService"}, {"paras", YesJSONUtil.toJSONObject(map)}});
    }

    public JSONObject getInvoiceInfo(String type) throws Throwable {
        HashMap<String, Object> paras = new HashMap<>();
        paras.put("cmdName", "GetInvoiceInfo");
        paras.put("appKey", this.appProxy.getPackageName());
        paras.put("type", type);
        Object object = this.doInvokeService(paras);
        if (object instanceof JSONObject) {
            return (JSONObject)object;
        }
        // Any reply that is not a JSONObject, null included, yields null, so callers must check.
        return null;
    }

    public JSONArray getInvoiceElement(String type, String token) throws Throwable {
        HashMap<String, Object> paras = new HashMap<>();
        paras.put("cmdName", "GetInvoiceElementList");
        paras.put("appKey", this.appProxy.getPackageName());
        paras.put("type", type);
        paras.put("token", token);
        Object result = this.doInvokeService(paras);
        if (result instanceof JSONArray) {
            return (JSONArray)result;
        }
        // A reply that is not already an array is re-parsed from its string form, so an array sent
        // as text still works; text that is not a JSON array makes the JSONArray constructor
        // throw.
        return new JSONArray(result.toString());
    }
}
