/*
 * Checks that Refund resumes with the server's verdict for an order created through
 * YesPayRequestService and marked paid.
 */
package com.vellelia.yespaylibrary;

import static com.vellelia.yespaylibrary.example.PayPluginExample.evaluate;
import static com.vellelia.yespaylibrary.example.PayPluginExample.server;
import static org.junit.Assert.assertEquals;

import com.vellelia.yeslibrary.ui.base.Form;
import com.vellelia.yespaylibrary.example.PayPluginExample;
import com.vellelia.yespaylibrary.request.YesPayRequestService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefundTest {
    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void refundResumesWithTheServersAnswer() throws Throwable {
        Form form = PayPluginExample.startHost(PayPluginExample.SETTINGS);
        // Creates order R1 for 10.00 directly through the request service, without the picker,
        // then marks it paid so a refund can apply.
        new YesPayRequestService(form, form.getAppProxy(), null).createPayOrder("R1", "10.00", "Tea", PayType.PAY_ALIPAY);
        server.markPaid("R1");

        assertEquals(true, evaluate(form, "Refund", "R1", "10.00", "4").get());
        // Asking for 12, more than the 10.00 paid, gives false, and so does R2, an order that was
        // never created.
        assertEquals(false, evaluate(form, "Refund", "R1", "10.00", "12").get());
        assertEquals(false, evaluate(form, "Refund", "R2", "10.00", "4").get());
    }
}
