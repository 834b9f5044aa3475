/*
 * Screen where the user picks a pay method and pays an order whose trade number, fee and body
 * arrive as intent extras. On creation it builds the selection view and a YesPayRequestService
 * from the host form. It then fetches payment info in the background and shows only the methods
 * the server lists, with WeChat shown only when the app is installed. Pay now creates a pay order
 * in the background for the chosen payType and hands the pre-pay result to an Alipay or WeChat pay
 * action. setPaySuccess swaps in a success or failure layout, and closing returns RESULT_OK only
 * if that last got true.
 */
package com.vellelia.yespaylibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelia.yeslibrary.app.AfterInitActivity;
import com.vellelia.yeslibrary.pay.R;
import com.vellelia.yeslibrary.ui.exception.DialogHelper;
import com.vellelia.yeslibrary.ui.task.async.AsyncJobUtils;
import com.vellelia.yeslibrary.ui.task.async.BaseAsyncJob;
import com.vellelia.yespaylibrary.PayType;
import com.vellelia.yespaylibrary.pay.AlipayPayAction;
import com.vellelia.yespaylibrary.pay.IPayAction;
import com.vellelia.yespaylibrary.pay.WeChatPayAction;
import com.vellelia.yespaylibrary.request.YesPayRequestService;
import com.vellelia.yespaylibrary.request.def.YesPayItem;
import com.vellelia.yespaylibrary.request.def.YesPaymentInfo;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class PaySelectActivity extends AfterInitActivity implements View.OnClickListener {
    private LinearLayout layoutAliPay;
    private LinearLayout layoutWXPay;
    private LinearLayout layoutWXQRPay;
    private CheckBox alipayCheckBox;
    private CheckBox wxCheckBox;
    private CheckBox wxQRCheckBox;
    /**
     * Selected pay type: one of the PayType constants, or empty until the user picks one. It is
     * always compared ignoring case.
     */
    private String payType;
    private Button payNowBtn;
    /**
     * Created in onCreate. While the pay list loads it is registered with each WeChat item's app
     * ID, and it is passed on to WeChatPayAction.
     */
    private IWXAPI wxApi;

    /**
     * Null until initSelectViews builds it; payNowAction does nothing while it is null.
     */
    private YesPayRequestService requestService;

    /**
     * Chooses the result code in closeActivity and is changed only by setPaySuccess.
     */
    private boolean paySuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSelectViews();
        wxApi = WXAPIFactory.createWXAPI(this, null);
    }


    /**
     * Builds, or on retry rebuilds, the selection layout. It clears payType, shows the order body
     * and fee, and hides all three method rows until the server lists them. The checkbox tags
     * carry the PayType constants. It stops before loading the list when there is no form, or when
     * the request service cannot be built, in which case the error is shown.
     */
    private void initSelectViews() {
        this.payType = "";
        setContentView(R.layout.pay_way_select);

        String body = getIntent().getStringExtra("body");
        String totalFee = getIntent().getStringExtra("totalFee");
        TextView textView = findViewById(R.id.text_orderdtl_ctn);
        textView.setText(body);
        textView = findViewById(R.id.text_price_ctn);
        textView.setText(totalFee);

        layoutAliPay = findViewById(R.id.layout_ali_pay);
        layoutAliPay.setOnClickListener(this);
        layoutAliPay.setVisibility(View.GONE);
        alipayCheckBox = findViewById(R.id.radio_ali_select);
        alipayCheckBox.setTag(PayType.PAY_ALIPAY);
        alipayCheckBox.setOnClickListener(this);
        layoutWXPay = findViewById(R.id.layout_wx_pay);
        layoutWXPay.setOnClickListener(this);
        layoutWXPay.setVisibility(View.GONE);
        wxCheckBox = findViewById(R.id.radio_wx_select);
        wxCheckBox.setTag(PayType.PAY_WECHAT);
        wxCheckBox.setOnClickListener(this);
        layoutWXQRPay = findViewById(R.id.layout_wx_pay_qr);
        layoutWXQRPay.setOnClickListener(this);
        layoutWXQRPay.setVisibility(View.GONE);
        wxQRCheckBox = findViewById(R.id.radio_wx_qr_select);
        wxQRCheckBox.setTag(PayType.PAY_WECHAT_QR);
        wxQRCheckBox.setOnClickListener(this);

        ImageView closeBtn = findViewById(R.id.pay_select_close);
        closeBtn.setOnClickListener(this);

        this.payNowBtn = findViewById(R.id.btn_paynow);
        this.payNowBtn.setOnClickListener(this);

        // Without a form the screen keeps every method hidden and has no request service.
        if (this.getForm() == null) return;

        try {
            this.requestService = new YesPayRequestService(this.getForm(), this.getForm().getAppProxy(), this);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            DialogHelper.showError(getForm(), throwable);
            return;
        }

        initPayList();
    }

    /**
     * Null if no form was present or if building the service threw.
     */
    public YesPayRequestService getRequestService() {
        return this.requestService;
    }

    /**
     * 读取支付方式列表
     */
    private void initPayList() {
        // The fetch runs in doInBackground; only onPostExecute touches views.
        if (this.getForm() == null) return;

        AsyncJobUtils.postAsync(this.getForm(), new BaseAsyncJob() {
            @Override
            public Object doInBackground() {
                return requestService.getPaymentInfo();
            }

            @Override
            public Object onPostExecute(Object o) {
                // A null payment info leaves every row hidden and the empty progress view
                // unchanged.
                if (o == null) return null;

                YesPaymentInfo info = (YesPaymentInfo) o;
                // Each item reveals its row when its type matches a PayType constant ignoring
                // case, and unknown types are skipped. A WeChat item first registers its app ID,
                // and its row appears only if WeChat is installed, so a listed but unusable WeChat
                // option does not count.
                boolean hasPayItem = false;
                for (int i = 0; i < info.getItemCount(); i++) {
                    YesPayItem item = info.getItemAt(i);
                    if (item.getPayType().equalsIgnoreCase(PayType.PAY_ALIPAY)) {
                        layoutAliPay.setVisibility(View.VISIBLE);
                        hasPayItem = true;
                    } else if (item.getPayType().equalsIgnoreCase(PayType.PAY_WECHAT)) {
                        //注册微信并检查是否已安装
                        String wxAppID = item.getAppID();
                        wxApi.registerApp(wxAppID);
                        if (wxApi.isWXAppInstalled()) {
                            layoutWXPay.setVisibility(View.VISIBLE);
                            hasPayItem = true;
                        }
                    } else if (item.getPayType().equalsIgnoreCase(PayType.PAY_WECHAT_QR)) {
                        layoutWXQRPay.setVisibility(View.VISIBLE);
                        hasPayItem = true;
                    }
                }

                // The empty progress view stays visible when no usable item was found, for example
                // when the list holds only WeChat and the app is missing.
                findViewById(R.id.empty_progress).setVisibility(hasPayItem ? View.GONE : View.VISIBLE);

                return info;
            }
        }, null);

    }

    @Override
    public void onClick(View v) {
        // A row click and a checkbox click select the same pay type. Retry rebuilds the selection
        // screen from the failure layout, and both close buttons end the activity with the current
        // result.
        int id = v.getId();
        if (id == R.id.layout_ali_pay || id == R.id.radio_ali_select) {
            payType = PayType.PAY_ALIPAY;
            updateCheckBoxSelectState();
        } else if (id == R.id.layout_wx_pay || id == R.id.radio_wx_select) {
            payType = PayType.PAY_WECHAT;
            updateCheckBoxSelectState();
        } else if (id == R.id.layout_wx_pay_qr || id == R.id.radio_wx_qr_select) {
            payType = PayType.PAY_WECHAT_QR;
            updateCheckBoxSelectState();
        } else if (id == R.id.pay_select_close) {
            this.closeActivity();
        } else if (id == R.id.btn_paynow) {
            this.payNowAction();
        } else if (id == R.id.btn_retry_payment) {
            this.initSelectViews();
        } else if (id == R.id.btn_close_pay) {
            this.closeActivity();
        }
    }

    private void payNowAction() {
        // If no method was chosen, payType is empty, the order is created with an empty type, and
        // realPayAction finds no action and restores the button.
        if (this.getForm() == null || this.requestService == null) return;

        // Disabled so a second tap cannot create another order. realPayAction re-enables it when
        // no pre-pay result comes back or no pay action runs for it.
        this.payNowBtn.setEnabled(false);
        this.payNowBtn.setText(R.string.pay_loading);
        AsyncJobUtils.postAsync(this.getForm(), new BaseAsyncJob() {
            @Override
            public Object doInBackground() {
                // Sends the same extras the screen shows plus outTradeNo, along with the payType
                // that is current when the job runs.
                Intent intent = getIntent();
                String outTradeNo = intent.getStringExtra("outTradeNo");
                String totalFee = intent.getStringExtra("totalFee");
                String body = intent.getStringExtra("body");
                return requestService.createPayOrder(outTradeNo, totalFee, body, payType);
            }

            @Override
            public Object onPostExecute(Object o) {
                // A null result reaches realPayAction, which restores the button.
                realPayAction((JSONObject) o);
                return o;
            }
        }, null);
    }

    private void realPayAction(final JSONObject prePayResult) {
        // Restores the pay button's label and enabled state when order creation gave nothing back
        // or the form is gone.
        if (prePayResult == null || this.getForm() == null) {
            this.payNowBtn.setEnabled(true);
            this.payNowBtn.setText(R.string.pay_btn_paynow);
            return;
        }

        IPayAction payAction = null;
        // Only Alipay and WeChat create a pay action here. For any other payType, no client pay
        // step runs and the button comes back.
        if (this.payType.equalsIgnoreCase(PayType.PAY_ALIPAY)) {
            payAction = new AlipayPayAction(this.getForm(), this);
        } else if (this.payType.equalsIgnoreCase(PayType.PAY_WECHAT)) {
            payAction = new WeChatPayAction(this.getForm(), this, this.wxApi);
        }
        if (payAction != null) {
            // After doPay the button stays disabled; only a later setContentView through
            // setPaySuccess, followed by a retry, builds a fresh one.
            payAction.doPay(prePayResult);
        } else {
            this.payNowBtn.setEnabled(true);
            this.payNowBtn.setText(R.string.pay_btn_paynow);
        }
    }

    /**
     * Records the outcome and replaces the whole content view. False shows the failure layout with
     * retry and close; true shows the success layout with two close buttons. The old selection
     * views are dropped, so retry must go through initSelectViews to find fresh ones.
     */
    public void setPaySuccess(boolean paySuccess) {
        this.paySuccess = paySuccess;
        if (paySuccess == false) {
            setContentView(R.layout.pay_way_pay_fail);
            Button retryBtn = findViewById(R.id.btn_retry_payment);
            retryBtn.setOnClickListener(this);
            ImageView closeBtn = findViewById(R.id.pay_select_close);
            closeBtn.setOnClickListener(this);
        } else {
            setContentView(R.layout.pay_way_pay_success);
            Button closePayBtn = findViewById(R.id.btn_close_pay);
            closePayBtn.setOnClickListener(this);
            ImageView closeBtn = findViewById(R.id.pay_select_close);
            closeBtn.setOnClickListener(this);
        }
    }

    private void closeActivity() {
        // RESULT_CANCELED unless setPaySuccess(true) came last; PayImpl turns that code into
        // false.
        setResult(this.paySuccess == true ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * Makes the three checkboxes act as one radio group: the box for payType is checked and the
     * other two are cleared. An empty or unknown payType changes none of them.
     */
    private void updateCheckBoxSelectState() {
        if (this.payType.equalsIgnoreCase(PayType.PAY_ALIPAY)) {
            alipayCheckBox.setChecked(true);
            wxCheckBox.setChecked(false);
            wxQRCheckBox.setChecked(false);
        } else if (this.payType.equalsIgnoreCase(PayType.PAY_WECHAT)) {
            wxCheckBox.setChecked(true);
            alipayCheckBox.setChecked(false);
            wxQRCheckBox.setChecked(false);
        } else if (this.payType.equalsIgnoreCase(PayType.PAY_WECHAT_QR)) {
            wxQRCheckBox.setChecked(true);
            alipayCheckBox.setChecked(false);
            wxCheckBox.setChecked(false);
        }
    }

}
