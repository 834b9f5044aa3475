/*
 * Lets a form formula pick invoices from the WeChat card package and resume with them.
 * chooseInvoice fetches the channel settings on a background job. Its post-execute step then
 * creates or reuses the shared IWXAPI, checks installation and registration, and builds and sends
 * a ChooseCardFromWXCardPackage request. The answer arrives through WXEventFactory in
 * InvoiceEventListener, which is registered just before sending and turns the card items into a
 * JSON array for executor.resume. An empty appId, an absent app, failed registration, rejected
 * arguments, a failed lookup or a response of another type resumes with "".
 */
package com.vellelia.yespaylibrary.invoice.helper;

import android.app.Activity;

import com.vellelia.yesapp.wxapi.IWXEventListener;
import com.vellelia.yesapp.wxapi.WXEventFactory;
import com.vellelia.yeslibrary.app.IAppProxy;
import com.vellelia.yeslibrary.pay.R;
import com.vellelia.yeslibrary.ui.base.IForm;
import com.vellelia.yeslibrary.ui.exception.DialogHelper;
import com.vellelia.yeslibrary.ui.task.async.AsyncJobUtils;
import com.vellelia.yeslibrary.ui.task.async.BaseAsyncJob;
import com.vellelia.yespaylibrary.invoice.model.YesInvoiceInfo;
import com.vellelia.yespaylibrary.invoice.request.YesInvoiceRequestService;
import com.vellelia.yigo.parser.IExecutor;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class WXInvoiceHelper {
    /**
     * Created on first use with the app context and then kept in this static field. Later calls
     * reuse it, and registerApp runs again on each call with the appId from the server.
     */
    private static IWXAPI iwxapi = null;

    public static void chooseInvoice(final IAppProxy appProxy, final IForm form, final IExecutor executor) {
        // As on the Alipay path, a failed server lookup is answered in onCatchException with "",
        // so the formula still gets a result.
        AsyncJobUtils.postAsync(form, new BaseAsyncJob() {
            @Override
            public Object doInBackground() throws Throwable {
                return getInvoiceInfo(appProxy, form);
            }

            @Override
            public void onCatchException(Throwable e) {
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

                // The activity is read once here and may be null. When it is null, the messages
                // below are skipped, but the formula still resumes with "".
                Activity activity = form.getAndroidProxy().getActivity();
                // When the server returns an empty appId, no request is sent to WeChat and the
                // formula resumes with "".
                if (!invoiceInfo.getAppID().isEmpty()) {
                    if (iwxapi == null) {
                        iwxapi = WXAPIFactory.createWXAPI(appProxy.getContext(), null);
                    }

                    if(!iwxapi.isWXAppInstalled()){
                        if (activity != null ) {
                            DialogHelper.showMessage(activity, activity.getString(R.string.WX_Not_Installed));
                        }
                        executor.resume("");
                        return null;
                    }

                    // A false result from registerApp with the server's appId shows a message and
                    // ends with "".
                    if (!iwxapi.registerApp(invoiceInfo.getAppID())) {
                        if (activity != null ) {
                            DialogHelper.showMessage(activity, activity.getString(R.string.WX_Register_Failed));
                        }
                        executor.resume("");
                        return null;
                    }
                    ChooseCardFromWXCardPackage.Req req = new ChooseCardFromWXCardPackage.Req();
                    // appId, nonceStr, timeStamp, signType and cardSign are copied unchanged from
                    // the server response, and the signature is taken as given. The location and
                    // card id are left empty, and cardType asks for invoices only.
                    req.appId = invoiceInfo.getAppID();
                    req.cardType = "INVOICE";
                    req.nonceStr = invoiceInfo.getNonceStr();
                    req.timeStamp = invoiceInfo.getTimeStamp();
                    req.signType = invoiceInfo.getSignType();
                    req.locationId = "";
                    req.cardId = "";
                    req.canMultiSelect = "1";  //0表示单选，1表示多选
                    req.cardSign = invoiceInfo.getCardSign();

                    // checkArgs is the SDK's own check of these fields. A request it rejects is
                    // never sent, and the formula gets "".
                    if (!req.checkArgs()) {
                        if (activity != null ) {
                            DialogHelper.showMessage(activity, activity.getString(R.string.WX_Request_Paras_Error));
                        }
                        executor.resume("");
                        return null;
                    }

                    // The listener is registered before sendReq, so it is in place before WeChat
                    // can answer. On this path it is the only object that later resumes the
                    // formula.
                    WXEventFactory.regListener(new InvoiceEventListener(executor));
                    iwxapi.sendReq(req);
                }
                else {
                    executor.resume("");
                }
                return null;
            }
        }, null);
    }

    /**
     * Reads the WeChat fields from the server response for the "WeChat" channel. optString turns
     * an absent key into "", which is what the appId emptiness check in onPostExecute relies on.
     */
    private static YesInvoiceInfo getInvoiceInfo(IAppProxy appProxy, IForm form) throws Throwable {
        YesInvoiceRequestService service = new YesInvoiceRequestService(form, appProxy);
        JSONObject infoJSON = service.getInvoiceInfo("WeChat");
        YesInvoiceInfo invoiceInfo = new YesInvoiceInfo();
        invoiceInfo.setInvoiceChannel(YesInvoiceInfo.InvoiceChannel_WXPay);
        invoiceInfo.setAppID(infoJSON.optString("appId"));
        invoiceInfo.setUniversalLink(infoJSON.optString("universalLink"));
        invoiceInfo.setType(infoJSON.optString("type"));
        invoiceInfo.setNonceStr(infoJSON.optString("nonceStr"));
        invoiceInfo.setTimeStamp(infoJSON.optString("timeStamp"));
        invoiceInfo.setSignType(infoJSON.optString("signType"));
        invoiceInfo.setCardSign(infoJSON.optString("cardSign"));
        return invoiceInfo;
    }


    /**
     * Holds the executor of one chooseInvoice call and answers it when WeChat's response is
     * delivered through WXEventFactory.
     */
    static class InvoiceEventListener implements IWXEventListener {
        private final IExecutor executor;

        public InvoiceEventListener(IExecutor executor) {
            this.executor = executor;
        }

        @Override
        public void onResp(BaseResp baseResp) {
            // One answer per request: the formula resumes once, and a later request has its own
            // listener.
            WXEventFactory.unRegListener(this);
            try {
                // Only a card-package response is parsed; a response of any other type resumes
                // with "".
                if (baseResp instanceof ChooseCardFromWXCardPackage.Resp) {
                    ChooseCardFromWXCardPackage.Resp resultResp = (ChooseCardFromWXCardPackage.Resp) baseResp;
                    // The item list is parsed as JSON, and each item's snake_case keys are
                    // renamed. For example, card_id becomes cardId and encrypt_code becomes
                    // encryptCode. An empty list, which WeChat hands on as null, resumes with an
                    // empty array.
                    JSONArray itemList = new JSONArray(resultResp.cardItemList == null ? "[]" : resultResp.cardItemList);
                    JSONArray resultList = new JSONArray();
                    // The result keeps the order WeChat gives the items. Each output object has
                    // exactly five keys, and a key absent from an item becomes "".
                    for (int i = 0; i < itemList.length(); i++) {
                        JSONObject itemObj = itemList.optJSONObject(i);
                        JSONObject resultItem = new JSONObject();
                        resultItem.put("cardId", itemObj.optString("card_id"));
                        resultItem.put("encryptCode", itemObj.optString("encrypt_code"));
                        resultItem.put("appID", itemObj.optString("app_id"));
                        resultItem.put("cardState", itemObj.optString("card_state"));
                        resultItem.put("extMsg", itemObj.optString("ext_msg"));
                        resultList.put(resultItem);
                    }
                    executor.resume(resultList);
                }
                else {
                    executor.resume("");
                }
            }
            catch (Throwable e) {
                // A parse failure is printed and not rethrown. The listener was already removed
                // above, so it will not be called again.
                e.printStackTrace();
            }
        }
    }

}
