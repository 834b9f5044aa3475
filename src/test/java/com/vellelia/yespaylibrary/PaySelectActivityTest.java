/*
 * Drives the PaySelectActivity picker that the Pay formula opens. The helper open evaluates Pay,
 * takes the intent the host started for a result, and builds the picker from it. Alipay's PayTask
 * is mock-constructed with scripted payV2 answers. WeChat uses a statically mocked WXAPIFactory,
 * and weChatCallsBack replays WeChat's answers through an entry activity. Settings can be copied,
 * edited and served again with restartWith. The tests check which method rows are shown, the pay
 * button's state while a request runs, and the result code the picker finishes with.
 * ChooseInvoiceTest reuses settings, app, restartWith and weChatCallsBack.
 */
package com.vellelia.yespaylibrary;

import static com.vellelia.yespaylibrary.example.PayPluginExample.evaluate;
import static com.vellelia.yespaylibrary.example.PayPluginExample.idle;
import static com.vellelia.yespaylibrary.example.PayPluginExample.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vellelia.yesapp.wxapi.WXPayEntryActivity;
import com.vellelia.yeslibrary.pay.R;
import com.vellelia.yeslibrary.ui.base.Form;
import com.vellelia.yespaylibrary.activity.PaySelectActivity;
import com.vellelia.yespaylibrary.example.PayPluginExample;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaySelectActivityTest {
    /**
     * Checked both as the registerApp argument and as the PayReq appId, so it must match the
     * WeChat app id in the settings file.
     */
    private static final String WECHAT_APP_ID = "wx00000000000000a1";

    private Form form;

    @Before
    public void startHost() throws Exception {
        form = PayPluginExample.startHost(PayPluginExample.SETTINGS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Pay in the form, and the picker that it opens.
     */
    private PaySelectActivity open() throws Throwable {
        // Pay takes the order number, the amount and the body, in that order; PayTest shows them
        // arriving in the extras outTradeNo, totalFee and body.
        evaluate(form, "Pay", "T1", "0.01", "Coffee");
        Intent intent = shadowOf(form.getAndroidProxy().getActivity()).getNextStartedActivityForResult().intent;
        PaySelectActivity picker = Robolectric.buildActivity(PaySelectActivity.class, intent).setup().get();
        // Runs the work posted while the picker starts, such as loading the methods and
        // registerApp, before any test reads the rows.
        idle();
        return picker;
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static boolean[] checked(Activity activity) {
        // Box order is Alipay, WeChat, WeChat QR, which is the order the expected arrays use.
        return new boolean[]{((CheckBox) activity.findViewById(R.id.radio_ali_select)).isChecked(),
                ((CheckBox) activity.findViewById(R.id.radio_wx_select)).isChecked(),
                ((CheckBox) activity.findViewById(R.id.radio_wx_qr_select)).isChecked()};
    }

    private static MockedStatic<WXAPIFactory> weChatInstalled(IWXAPI wxApi) {
        when(wxApi.isWXAppInstalled()).thenReturn(true);
        // The caller must close the returned static mock; the tests do this with
        // try-with-resources.
        MockedStatic<WXAPIFactory> factory = mockStatic(WXAPIFactory.class);
        factory.when(() -> WXAPIFactory.createWXAPI(any(), any())).thenReturn(wxApi);
        return factory;
    }

    private static void pay(Activity picker, int row) {
        // Clicking a row selects its method, then btn_paynow starts the payment for the checked
        // method.
        picker.findViewById(row).performClick();
        picker.findViewById(R.id.btn_paynow).performClick();
    }

    @Test
    public void pickerShowsTheOrderAndTheServersMethodsAndChecksOneBox() throws Throwable {
        IWXAPI wxApi = mock(IWXAPI.class);
        try (MockedStatic<WXAPIFactory> factory = weChatInstalled(wxApi)) {
            PaySelectActivity picker = open();
            assertEquals("Coffee", ((TextView) picker.findViewById(R.id.text_orderdtl_ctn)).getText().toString());
            assertEquals("0.01", ((TextView) picker.findViewById(R.id.text_price_ctn)).getText().toString());
            assertEquals(View.VISIBLE, visibility(picker, R.id.layout_ali_pay));
            assertEquals(View.VISIBLE, visibility(picker, R.id.layout_wx_pay));
            assertEquals(View.VISIBLE, visibility(picker, R.id.layout_wx_pay_qr));
            assertEquals(View.GONE, visibility(picker, R.id.empty_progress));
            // Opening the picker registers the WeChat app id exactly once.
            verify(wxApi).registerApp(WECHAT_APP_ID);

            // Both a row click and a box click select a method, and selection is exclusive, as the
            // two checked arrays show.
            picker.findViewById(R.id.layout_wx_pay).performClick();
            assertTrue(Arrays.equals(new boolean[]{false, true, false}, checked(picker)));
            picker.findViewById(R.id.radio_ali_select).performClick();
            assertTrue(Arrays.equals(new boolean[]{true, false, false}, checked(picker)));

            picker.findViewById(R.id.pay_select_close).performClick();
            // Closing without paying finishes the picker with RESULT_CANCELED, which PayTest shows
            // resumes Pay with false.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
            assertTrue(picker.isFinishing());
        }
    }

    /**
     * A copy of the host's settings, for a test to edit and start the host again on.
     */
    static JSONObject settings() throws Exception {
        // Read from disk on every call, so editing one copy never touches the file or another
        // test's copy.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(PayPluginExample.SETTINGS)), StandardCharsets.UTF_8));
    }

    static JSONObject app(JSONObject settings) throws Exception {
        // Each app's settings are keyed by the application's package name under apps.
        return settings.getJSONObject("apps").getJSONObject(RuntimeEnvironment.getApplication().getPackageName());
    }

    static Form restartWith(JSONObject settings) throws Exception {
        // Writes to a temporary file, so the shared settings file stays unchanged for the other
        // tests.
        Path file = Files.createTempFile("settings", ".json");
        Files.write(file, settings.toString().getBytes(StandardCharsets.UTF_8));
        // Stopped before startHost overwrites the static server field; afterwards @After could no
        // longer reach this server.
        server.stop();
        return PayPluginExample.startHost(file.toString());
    }

    @Test
    public void withoutTheWeChatAppNoMethodIsUsable() throws Throwable {
        JSONObject settings = settings();
        JSONObject app = app(settings);
        // Keeps only the payMethods entry at index 1. WeChat is not mocked as installed here, and
        // the picker then shows neither row and leaves empty_progress visible.
        app.put("payMethods", new JSONArray().put(app.getJSONArray("payMethods").get(1)));
        form = restartWith(settings);

        PaySelectActivity picker = open();
        assertEquals(View.GONE, visibility(picker, R.id.layout_wx_pay));
        assertEquals(View.GONE, visibility(picker, R.id.layout_ali_pay));
        assertEquals(View.VISIBLE, visibility(picker, R.id.empty_progress));
    }

    @Test
    public void alipay9000ShowsSuccessAndCloseEndsOk() throws Throwable {
        try (MockedConstruction<PayTask> payTasks = mockConstruction(PayTask.class,
                (task, context) -> when(task.payV2(anyString(), anyBoolean())).thenReturn(Map.of("resultStatus", "9000")))) {
            PaySelectActivity picker = open();
            pay(picker, R.id.layout_ali_pay);
            Button payNow = picker.findViewById(R.id.btn_paynow);
            // The button stays disabled and shows pay_loading until the posted result is handled
            // on idle.
            assertFalse(payNow.isEnabled());
            assertEquals(picker.getString(R.string.pay_loading), payNow.getText().toString());
            idle();
            // The order string passed to payV2 carries out_trade_no T1 from the Pay arguments.
            verify(payTasks.constructed().get(0)).payV2(contains("\"out_trade_no\":\"T1\""), eq(true));

            // The success view's close button finishes the picker with RESULT_OK.
            picker.findViewById(R.id.btn_close_pay).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            assertTrue(picker.isFinishing());
        }
    }

    @Test
    public void alipayFailureOffersRetryAndPendingResultsAskTheServer() throws Throwable {
        String[] answers = {"4000", "8000", "6004"};
        try (MockedConstruction<PayTask> payTasks = mockConstruction(PayTask.class, (task, context) ->
                when(task.payV2(anyString(), anyBoolean())).thenReturn(Map.of("resultStatus", answers[context.getCount() - 1])))) {
            PaySelectActivity picker = open();
            pay(picker, R.id.layout_ali_pay);
            idle();
            // Retry goes back to the method list with nothing checked and the pay button enabled,
            // as asserted below.
            picker.findViewById(R.id.btn_retry_payment).performClick();
            idle();
            assertEquals(View.VISIBLE, visibility(picker, R.id.layout_ali_pay));
            assertTrue(Arrays.equals(new boolean[]{false, false, false}, checked(picker)));
            assertTrue(picker.findViewById(R.id.btn_paynow).isEnabled());

            // 8000 with the order unpaid on the server
            pay(picker, R.id.layout_ali_pay);
            idle();
            picker.findViewById(R.id.btn_retry_payment).performClick();
            idle();
            // 6004 with the order paid on the server
            pay(picker, R.id.layout_ali_pay);
            // Marked paid before idle, so when the 6004 result is checked against the server the
            // order is already paid and the success view appears.
            server.markPaid("T1");
            idle();
            // A non-null btn_close_pay means the success view is showing.
            assertNotNull(picker.findViewById(R.id.btn_close_pay));
        }
    }

    @Test
    public void withoutAMethodTheServerRefusesAndTheButtonComesBack() throws Throwable {
        PaySelectActivity picker = open();
        Button payNow = picker.findViewById(R.id.btn_paynow);
        // No method is checked, so the server refuses the order. The button must come back as
        // pay_btn_paynow, and a dialog must be shown.
        payNow.performClick();
        idle();
        assertTrue(payNow.isEnabled());
        assertEquals(picker.getString(R.string.pay_btn_paynow), payNow.getText().toString());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anOrderWithNoPayActionGivesTheButtonBack() throws Throwable {
        JSONObject settings = settings();
        JSONObject merchants = app(settings).getJSONObject("merchants");
        // Gives the WeChat QR method the same merchant entry as WeChat. The resulting order has no
        // pay action for the QR row, and the button must come back enabled.
        merchants.put(PayType.PAY_WECHAT_QR, merchants.get(PayType.PAY_WECHAT));
        form = restartWith(settings);
        PaySelectActivity picker = open();
        pay(picker, R.id.layout_wx_pay_qr);
        idle();
        Button payNow = picker.findViewById(R.id.btn_paynow);
        assertTrue(payNow.isEnabled());
        assertEquals(picker.getString(R.string.pay_btn_paynow), payNow.getText().toString());
    }

    @Test
    public void weChatGetsTheOrderAndItsAnswerDecides() throws Throwable {
        IWXAPI wxApi = mock(IWXAPI.class);
        try (MockedStatic<WXAPIFactory> factory = weChatInstalled(wxApi)) {
            PaySelectActivity picker = open();
            pay(picker, R.id.layout_wx_pay);
            idle();
            ArgumentCaptor<BaseReq> sent = ArgumentCaptor.forClass(BaseReq.class);
            // Exactly one sendReq is expected, and its PayReq fields come from the order the
            // payment created.
            verify(wxApi).sendReq(sent.capture());
            PayReq request = (PayReq) sent.getValue();
            assertEquals(WECHAT_APP_ID, request.appId);
            assertEquals("1900000001", request.partnerId);
            assertEquals("Sign=WXPay", request.packageValue);
            assertTrue(request.prepayId.startsWith("wx"));
            assertFalse(request.nonceStr.isEmpty() || request.timeStamp.isEmpty() || request.sign.isEmpty());

            // After errCode -1, the retry button is offered. After retry, a second payment is
            // made, and errCode 0 then shows the success view.
            weChatCallsBack(wxApi, WXPayEntryActivity.class, payResponse(-1));
            picker.findViewById(R.id.btn_retry_payment).performClick();
            idle();
            pay(picker, R.id.layout_wx_pay);
            idle();
            weChatCallsBack(wxApi, WXPayEntryActivity.class, payResponse(0));
            assertNotNull(picker.findViewById(R.id.btn_close_pay));
        }
    }

    private static BaseResp payResponse(int errCode) {
        BaseResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }

    /**
     * WeChat calls the app back, through the entry activity, with its response.
     */
    static void weChatCallsBack(IWXAPI wxApi, Class<? extends Activity> entryActivity, BaseResp resp) {
        doAnswer(call -> {
            // Calls the handler the entry activity passed in, which is that activity itself, so
            // its onResp runs as if WeChat had answered.
            call.<IWXAPIEventHandler>getArgument(1).onResp(resp);
            return true;
        }).when(wxApi).handleIntent(any(), any());
        // Building the entry activity runs onCreate, which calls the stubbed handleIntent and then
        // finishes.
        Robolectric.buildActivity(entryActivity).setup();
        // Runs the work the listeners posted, so the answer reaches the picker or the waiting
        // formula.
        idle();
    }
}
