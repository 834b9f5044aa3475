/*
 * Tests the ChooseInvoice formula for both providers against the host that PayPluginExample
 * starts. WXAPIFactory is mocked statically in each test, so every WeChat call goes to one shared
 * IWXAPI mock. Alipay's OpenAuthTask is mock-constructed so its callback can be fired by hand.
 * Every refusal must resume with an empty string, most of them after an alert. Each accepted
 * choice resumes with a JSONArray built from the provider's answer.
 */
package com.vellelia.yespaylibrary;

import static com.vellelia.yespaylibrary.PaySelectActivityTest.weChatCallsBack;
import static com.vellelia.yespaylibrary.example.PayPluginExample.evaluate;
import static com.vellelia.yespaylibrary.example.PayPluginExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.alipay.sdk.app.OpenAuthTask;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vellelia.yesapp.wxapi.WXEntryActivity;
import com.vellelia.yeslibrary.pay.R;
import com.vellelia.yeslibrary.ui.base.Form;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChooseInvoiceTest {
    /**
     * One for the whole run: WXInvoiceHelper keeps the first IWXAPI that it gets.
     */
    private static final IWXAPI wxApi = mock(IWXAPI.class);

    private Form form;
    private Context context;
    private MockedStatic<WXAPIFactory> wxApiFactory;

    @Before
    public void startHost() throws Exception {
        form = PayPluginExample.startHost(PayPluginExample.SETTINGS);
        context = form.getAppProxy().getContext();
        reset(wxApi);
        // While the static mock is open, every createWXAPI call on this thread returns the shared
        // mock.
        wxApiFactory = mockStatic(WXAPIFactory.class);
        wxApiFactory.when(() -> WXAPIFactory.createWXAPI(any(), any())).thenReturn(wxApi);
    }

    @After
    public void stop() {
        // Closing restores WXAPIFactory. Mockito refuses a second mockStatic of the same class on
        // a thread while the first is still open.
        wxApiFactory.close();
        PayPluginExample.server.stop();
    }

    private static String shownMessage() {
        // Reads the latest alert dialog of the run, so call it only after the dialog under test
        // has appeared.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void alipayWithoutItsAppShowsAMessageAndResumesEmpty() throws Throwable {
        // No activity is registered yet for the alipays intent, so the app counts as absent.
        assertEquals("", evaluate(form, "ChooseInvoice", "Alipay").get());
        assertEquals(context.getString(R.string.Alipay_Not_Installed), shownMessage());
    }

    @Test
    public void alipaySelectionResumesWithTheServersInvoiceElements() throws Throwable {
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "alipay.app";
        alipay.activityInfo.name = "alipay.app.Main";
        // Registering an activity for the ACTION_VIEW alipays URI is what makes the Alipay app
        // look installed.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
        ArgumentCaptor<Map<String, String>> bizParams = ArgumentCaptor.forClass(Map.class);
        ArgumentCaptor<OpenAuthTask.Callback> callback = ArgumentCaptor.forClass(OpenAuthTask.Callback.class);
        // Every OpenAuthTask built inside the block is a mock, listed in constructed() in creation
        // order. The second evaluate builds the second one.
        try (MockedConstruction<OpenAuthTask> tasks = mockConstruction(OpenAuthTask.class)) {
            AtomicReference<Object> resumed = evaluate(form, "ChooseInvoice", "Alipay");
            verify(tasks.constructed().get(0)).execute(eq("alipays"), eq(OpenAuthTask.BizType.Invoice), bizParams.capture(), callback.capture(), eq(true));
            // The url parameter is compared as one whole string, so any change in parameter order
            // or encoding breaks this assertion.
            assertEquals("/www/invoiceSelect.htm?scene=INVOICE_EXPENSE&einvMerchantId=EM0001&serverRedirectUrl=https://app.example.com/invoice/return",
                    bizParams.getValue().get("url"));
            Bundle result = new Bundle();
            result.putString("status", "success");
            result.putString("token", "TOKEN1");
            // Fires the callback by hand with status success and a token. The function then
            // fetches the invoice elements, and their first title is checked after idle.
            callback.getValue().onResult(9000, "", result);
            idle();
            assertEquals("Example Trading Co.", ((JSONArray) resumed.get()).getJSONObject(0).getString("title"));

            resumed = evaluate(form, "ChooseInvoice", "Alipay");
            verify(tasks.constructed().get(1)).execute(any(), any(), any(), callback.capture(), eq(true));
            // Result code 6001 with the same success bundle resumes empty, so the code rather than
            // the bundle decides the outcome.
            callback.getValue().onResult(6001, "cancelled", result);
            idle();
            assertEquals("", resumed.get());
        }
    }

    @Test
    public void weChatRefusalsShowTheirMessageAndResumeEmpty() throws Throwable {
        // Mockito's default false from isWXAppInstalled gives the not-installed message.
        assertEquals("", evaluate(form, "ChooseInvoice", "WeChat").get());
        assertEquals(context.getString(R.string.WX_Not_Installed), shownMessage());

        when(wxApi.isWXAppInstalled()).thenReturn(true);
        // The app is now installed, but registerApp is not stubbed and returns false. That gives
        // the register-failed message, and no request is ever sent.
        assertEquals("", evaluate(form, "ChooseInvoice", "WeChat").get());
        assertEquals(context.getString(R.string.WX_Register_Failed), shownMessage());
        verify(wxApi, never()).sendReq(any());

        JSONObject settings = PaySelectActivityTest.settings();
        // Blanks the WeChat invoice appId and restarts the host. Only the empty resume is checked
        // for this case.
        PaySelectActivityTest.app(settings).getJSONObject("invoices").getJSONObject("WeChat").put("appId", "");
        form = PaySelectActivityTest.restartWith(settings);
        assertEquals("", evaluate(form, "ChooseInvoice", "WeChat").get());
    }

    @Test
    public void weChatCardsResumeTheFormulaThatAskedForThem() throws Throwable {
        when(wxApi.isWXAppInstalled()).thenReturn(true);
        // Both stubs are needed: without either one, the function refuses before it calls sendReq.
        when(wxApi.registerApp(anyString())).thenReturn(true);
        AtomicReference<Object> first = evaluate(form, "ChooseInvoice", "WeChat");
        ArgumentCaptor<BaseReq> sent = ArgumentCaptor.forClass(BaseReq.class);
        verify(wxApi).sendReq(sent.capture());
        ChooseCardFromWXCardPackage.Req request = (ChooseCardFromWXCardPackage.Req) sent.getValue();
        assertEquals("wx00000000000000a1", request.appId);
        assertEquals("SHA1", request.signType);
        assertFalse(request.nonceStr.isEmpty() || request.timeStamp.isEmpty() || request.cardSign.isEmpty());

        // Delivers a card list through WXEntryActivity. The snake_case keys come back as the field
        // names checked below, for example card_id C1 becomes cardId C1 and app_id wx1 becomes
        // appID wx1.
        weChatCallsBack(wxApi, WXEntryActivity.class,
                cards("[{\"card_id\":\"C1\",\"encrypt_code\":\"E1\",\"app_id\":\"wx1\",\"card_state\":\"VALID\",\"ext_msg\":\"M1\"}]"));
        JSONObject card = ((JSONArray) first.get()).getJSONObject(0);
        assertEquals("C1 E1 wx1 VALID M1", String.join(" ", card.getString("cardId"), card.getString("encryptCode"),
                card.getString("appID"), card.getString("cardState"), card.getString("extMsg")));

        AtomicReference<Object> second = evaluate(form, "ChooseInvoice", "WeChat");
        weChatCallsBack(wxApi, WXEntryActivity.class, cards("[{\"card_id\":\"C2\"}]"));
        assertEquals("C2", ((JSONArray) second.get()).getJSONObject(0).getString("cardId"));
        // The first reference still holds C1 after the second callback, so each answer resumes
        // only the formula that was pending.
        assertEquals("C1", ((JSONArray) first.get()).getJSONObject(0).getString("cardId"));

        AtomicReference<Object> none = evaluate(form, "ChooseInvoice", "WeChat");
        // A null cardItemList resumes with an empty JSONArray, not an empty string.
        weChatCallsBack(wxApi, WXEntryActivity.class, cards(null));
        assertEquals(0, ((JSONArray) none.get()).length());
    }

    private static ChooseCardFromWXCardPackage.Resp cards(String cardItemList) {
        ChooseCardFromWXCardPackage.Resp resp = new ChooseCardFromWXCardPackage.Resp();
        resp.cardItemList = cardItemList;
        return resp;
    }
}
