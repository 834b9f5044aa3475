/*
 * Lets a form formula pick invoices through the Alipay app and resume with the chosen items.
 * chooseInvoice fetches the channel settings from the server on a background job, checks that the
 * Alipay app can be opened, and starts an OpenAuthTask. That task's callback receives a token, and
 * loadInvoiceList uses it to fetch the invoice elements on a second background job. The same
 * executor is handed through every step. Success resumes with the element list, while a missing
 * setting, a missing app, a refused auth or a background exception resumes with "".
 */
package com.vellelia.yespaylibrary.invoice.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.sdk.app.OpenAuthTask;
import com.vellelia.yeslibrary.app.IAppProxy;
import com.vellelia.yeslibrary.pay.R;
import com.vellelia.yeslibrary.ui.base.IForm;
import com.vellelia.yeslibrary.ui.exception.DialogHelper;
import com.vellelia.yeslibrary.ui.task.async.AsyncJobUtils;
import com.vellelia.yeslibrary.ui.task.async.BaseAsyncJob;
import com.vellelia.yespaylibrary.invoice.model.YesInvoiceInfo;
import com.vellelia.yespaylibrary.invoice.request.YesInvoiceRequestService;
import com.vellelia.yigo.parser.IExecutor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlipayInvoiceHelper {

    public static void chooseInvoice(final IAppProxy appProxy, final IForm form, final IExecutor executor) {
        // doInBackground runs the server lookup and onPostExecute receives its YesInvoiceInfo.
        // onCatchException answers a failed lookup with "", so the formula still gets a result.
        AsyncJobUtils.postAsync(form, new BaseAsyncJob() {
            @Override
            public Object doInBackground() throws Throwable {
                return getInvoiceInfo(appProxy, form);
            }

            @Override
            public void onCatchException(Throwable e) {
                // resume can itself throw, so it is wrapped; a second failure is only printed.
                try {
                    e.printStackTrace();
                    executor.resume("");
                }
                catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public Object onPostExecute(Object result) throws Throwable {
                YesInvoiceInfo invoiceInfo = (YesInvoiceInfo) result;
                // All three server values are needed below: the scheme for the auth task, and the
                // merchant id and ISV URL for the selection page. Without one of them, the formula
                // resumes with "".
                if (!TextUtils.isEmpty(invoiceInfo.getScheme()) && !TextUtils.isEmpty(invoiceInfo.getEinvMerchantId()) && !TextUtils.isEmpty(invoiceInfo.getIsvUrl())) {
                    //检查支付宝客户端是否安装
                    boolean isAppInstalled = checkAliPayInstalled(appProxy.getContext());
                    // When no app handles the Alipay scheme, a message is shown if the form still
                    // has an activity, and the formula resumes with "" without starting the auth
                    // task.
                    if (!isAppInstalled) {
                        Activity activity = form.getAndroidProxy().getActivity();
                        if (activity != null) {
                            DialogHelper.showMessage(activity, activity.getString(R.string.Alipay_Not_Installed));
                        }
                        executor.resume("");
                        return null;
                    }
                    Map<String, String> bizParams = new HashMap<String, String>();
                    // Example: merchant id "M1" and ISV URL "u" give
                    // "/www/invoiceSelect.htm?scene=INVOICE_EXPENSE&einvMerchantId=M1&serverRedirectUrl=u";
                    // both values are appended as they are.
                    String url = "/www/invoiceSelect.htm?scene=INVOICE_EXPENSE&einvMerchantId=" + invoiceInfo.getEinvMerchantId() + "&serverRedirectUrl=" + invoiceInfo.getIsvUrl();
                    bizParams.put("url", url);
                    String scheme = invoiceInfo.getScheme();
                    OpenAuthTask task = new OpenAuthTask(form.getAndroidProxy().getActivity());
                    OpenAuthTaskCallback authTaskCallback = new OpenAuthTaskCallback(appProxy, form, executor);
                    // The result comes later through OpenAuthTaskCallback.onResult. onPostExecute
                    // therefore returns here without resuming.
                    task.execute(scheme, OpenAuthTask.BizType.Invoice, bizParams, authTaskCallback, true);
                }
                else {
                    executor.resume("");
                }
                return null;
            }
        }, null);
    }

    /**
     * 检查支付宝客户端是否安装
     */
    private static boolean checkAliPayInstalled(Context context) {
        // The view intent resolves to an activity only when an installed app handles the alipays
        // scheme. A null from resolveActivity means none does.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }


    /**
     * Runs on the background thread.
     */
    private static YesInvoiceInfo getInvoiceInfo(IAppProxy appProxy, IForm form) throws Throwable {
        YesInvoiceRequestService service = new YesInvoiceRequestService(form, appProxy);
        JSONObject infoJSON = service.getInvoiceInfo("Alipay");
        YesInvoiceInfo invoiceInfo = new YesInvoiceInfo();
        invoiceInfo.setInvoiceChannel(YesInvoiceInfo.InvoiceChannel_Alipay);
        // optString yields "" for an absent key, so a missing field reaches the emptiness check in
        // onPostExecute instead of throwing.
        invoiceInfo.setScheme(infoJSON.optString("scheme"));
        invoiceInfo.setEinvMerchantId(infoJSON.optString("einvMerchantId"));
        invoiceInfo.setIsvUrl(infoJSON.optString("isvUrl"));
        invoiceInfo.setType(infoJSON.optString("type"));
        return invoiceInfo;
    }

    /**
     * Fetches the invoice elements chosen under the auth token. It is called only from
     * loadInvoiceList's background job.
     */
    private static JSONArray getInvoiceElementList(IAppProxy appProxy, IForm form, String token) throws Throwable {
        YesInvoiceRequestService service = new YesInvoiceRequestService(form, appProxy);
        return service.getInvoiceElement("Alipay", token);
    }

    /**
     * Second background step after a successful auth. The fetched JSONArray is passed to resume
     * unchanged, and a failed request resumes with "".
     */
    private static void loadInvoiceList(final IAppProxy appProxy, final IForm form, final IExecutor executor, final String token) {
        AsyncJobUtils.postAsync(form, new BaseAsyncJob() {
            @Override
            public Object doInBackground() throws Throwable {
                return getInvoiceElementList(appProxy, form, token);
            }

            @Override
            public void onCatchException(Throwable e) {
                try {
                    e.printStackTrace();
                    executor.resume("");
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public Object onPostExecute(Object result) throws Throwable {
                executor.resume(result);
                return null;
            }
        }, null);
    }

    /**
     * Carries the app proxy, form and executor from chooseInvoice into the SDK's answer, so the
     * token can be turned into an invoice list.
     */
    static class OpenAuthTaskCallback implements OpenAuthTask.Callback {
        private final IAppProxy appProxy;
        private final IForm form;
        private final IExecutor executor;

        public OpenAuthTaskCallback(IAppProxy appProxy, IForm form, IExecutor executor) {
            this.appProxy = appProxy;
            this.form = form;
            this.executor = executor;
        }

        public void onResult(int resultCode, String memo, Bundle resultBundle) {
            try {
                if (resultCode == OpenAuthTask.OK) {
                    JSONObject resultObj = new JSONObject();
                    // Every bundle entry is copied as a string into a JSONObject, so status and
                    // token can be read with optString.
                    for (String key : resultBundle.keySet()) {
                        resultObj.put(key, resultBundle.getString(key));
                    }
                    // Example: a status of "SUCCESS" passes because case is ignored. Any other
                    // status, or a resultCode other than OK, resumes with "".
                    if (resultObj.optString("status").equalsIgnoreCase("success")) {
                        String token = resultObj.optString("token");
                        loadInvoiceList(appProxy, form, executor, token);
                    }
                    else {
                        executor.resume("");
                    }
                }
                else {
                    executor.resume("");
                }
            }
            catch (Throwable t) {
                // Failures inside the callback are printed and not rethrown to the SDK.
                t.printStackTrace();
            }
        }
    }
}
