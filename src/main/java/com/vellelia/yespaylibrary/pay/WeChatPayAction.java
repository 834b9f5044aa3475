/*
 * Runs a WeChat payment. doPay copies the prepay fields into a PayReq and sends it through IWXAPI
 * in a background job. The outcome arrives later through onResp, which the constructor enables by
 * registering this action with WXEventFactory. PaySelectActivity receives its success flag only
 * from onResp, never from doPay.
 */
package com.vellelia.yespaylibrary.pay;

import com.vellelia.yesapp.wxapi.IWXEventListener;
import com.vellelia.yesapp.wxapi.WXEventFactory;
import com.vellelia.yeslibrary.ui.base.IForm;
import com.vellelia.yeslibrary.ui.task.async.AsyncJobUtils;
import com.vellelia.yeslibrary.ui.task.async.BaseAsyncJob;
import com.vellelia.yespaylibrary.activity.PaySelectActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;

public class WeChatPayAction implements IPayAction, IWXEventListener {

    private final IWXAPI wxApi;
    private final IForm form;
    private final PaySelectActivity parentActivity;

    public WeChatPayAction(IForm form, PaySelectActivity parentActivity, IWXAPI wxApi){
        this.wxApi = wxApi;
        this.form = form;
        this.parentActivity = parentActivity;
        WXEventFactory.regListener(this);
    }

    @Override
    public void doPay(final JSONObject prePayResult) {
        AsyncJobUtils.postAsync(form, new BaseAsyncJob() {
            @Override
            public Object doInBackground() {
                PayReq request = new PayReq();
                // The prepay keys are read in lowercase; a missing key becomes an empty string
                // through optString.
                request.appId = prePayResult.optString("appid");
                request.nonceStr = prePayResult.optString("noncestr");
                request.partnerId = prePayResult.optString("partnerid");
                request.prepayId = prePayResult.optString("prepayid");
                request.packageValue = prePayResult.optString("package");
                request.timeStamp = prePayResult.optString("timestamp");
                request.sign = prePayResult.optString("sign");
                return wxApi.sendReq(request);
            }
            @Override
            public Object onPostExecute(Object result) {
                // The boolean from sendReq is discarded here, so only onResp sets the pay outcome.
                return null;
            }
        },null);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if(baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
            parentActivity.setPaySuccess(baseResp.errCode == BaseResp.ErrCode.ERR_OK);
        } else {
            // Any non-pay response delivered to this listener is also reported as a failure.
            parentActivity.setPaySuccess(false);
        }
    }
}
