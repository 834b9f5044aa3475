/*
 * Runs an Alipay payment for PaySelectActivity and reports the outcome through setPaySuccess.
 * doPay calls the Alipay SDK in a background job and reads the returned resultStatus. A definite
 * success or failure is reported at once. A pending or unknown status starts confirmPayResult, a
 * second background job that asks the server about the order named by the activity's outTradeNo
 * intent extra.
 */
package com.vellelia.yespaylibrary.pay;

import com.alipay.sdk.app.PayTask;
import com.vellelia.yeslibrary.ui.base.IForm;
import com.vellelia.yeslibrary.ui.task.async.AsyncJobUtils;
import com.vellelia.yeslibrary.ui.task.async.BaseAsyncJob;
import com.vellelia.yespaylibrary.activity.PaySelectActivity;
import com.vellelia.yespaylibrary.request.YesPayRequestService;
import com.vellelia.yigo.common.util.TypeConvertor;

import java.util.Map;

import org.json.JSONObject;

public class AlipayPayAction implements IPayAction {

    private final IForm form;
    private final PaySelectActivity parentActivity;

    public AlipayPayAction(IForm form, PaySelectActivity parentActivity){
        this.form = form;
        this.parentActivity = parentActivity;
    }

    @Override
    public void doPay(final JSONObject prePayResult) {
        AsyncJobUtils.postAsync(form, new BaseAsyncJob() {
            @Override
            public Object doInBackground() {
                PayTask alipay = new PayTask(parentActivity);
                String orderInfo = prePayResult.optString("orderString");
                // payV2 blocks until the Alipay flow ends, which is why it runs in doInBackground;
                // true asks the SDK to show its loading indicator.
                return alipay.payV2(orderInfo, true);
            }

            @Override
            public Object onPostExecute(Object result) {
                if(result == null){
                    // A null result reports nothing, leaving the activity's pay state unchanged.
                    return null;
                }
                Map<String, String> resultMap = (Map)result;
                int resultStatus = TypeConvertor.toInteger(resultMap.get("resultStatus"));
                // 9000 is Alipay's success status; any code other than 9000, 8000 or 6004 counts
                // as a failure.
                if(resultStatus == 9000) {
                    parentActivity.setPaySuccess(true);
                } else if (resultStatus == 8000 || resultStatus == 6004){
                    // Pending or unknown result: ask the server for the final state
                    confirmPayResult();
                } else {
                    parentActivity.setPaySuccess(false);
                }
                return null;
            }
        },null);
    }

    private void confirmPayResult(){
        AsyncJobUtils.postAsync(form, new BaseAsyncJob() {
            @Override
            public Object doInBackground() {
                YesPayRequestService requestService = parentActivity.getRequestService();
                if(requestService != null) {
                    // The server is asked about the order named by the activity's intent extra,
                    // not about anything in the SDK result.
                    String transactionSn = parentActivity.getIntent().getStringExtra("outTradeNo");
                    return requestService.confirmPayResult(transactionSn);
                } else {
                    // Without a request service the payment is reported as failed rather than left
                    // pending.
                    return false;
                }
            }

            @Override
            public Object onPostExecute(Object result) throws Throwable {
                parentActivity.setPaySuccess(TypeConvertor.toBoolean(result));
                return result;
            }
        },null);
    }
}
