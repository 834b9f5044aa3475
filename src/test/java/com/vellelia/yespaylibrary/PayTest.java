/*
 * Checks the Pay formula's contract with its host. Pay starts PaySelectActivity for a result, with
 * the order in the intent extras, and does not resume until that result comes back. It then
 * resumes true for RESULT_OK and false for RESULT_CANCELED. Without a fragment, it resumes false
 * at once.
 */
package com.vellelia.yespaylibrary;

import static com.vellelia.yespaylibrary.example.PayPluginExample.evaluate;
import static com.vellelia.yespaylibrary.example.PayPluginExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.vellelia.yeslibrary.ui.base.Form;
import com.vellelia.yespaylibrary.activity.PaySelectActivity;
import com.vellelia.yespaylibrary.example.PayPluginExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private Form form;

    @Before
    public void startHost() throws Exception {
        form = PayPluginExample.startHost(PayPluginExample.SETTINGS);
    }

    @After
    public void stopServer() {
        PayPluginExample.server.stop();
    }

    @Test
    public void payOpensThePickerAndResumesWithWhetherItEndedOk() throws Throwable {
        ShadowActivity host = shadowOf(form.getAndroidProxy().getActivity());
        AtomicReference<Object> resumed = evaluate(form, "Pay", "T1", "0.01", "Coffee");
        Intent intent = host.getNextStartedActivityForResult().intent;
        assertEquals(PaySelectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("T1", intent.getStringExtra("outTradeNo"));
        assertEquals("0.01", intent.getStringExtra("totalFee"));
        assertEquals("Coffee", intent.getStringExtra("body"));
        // The -1 default means the extra must really be present, unless the form's id happened to
        // be -1.
        assertEquals(form.getId(), intent.getIntExtra("form_id", -1));
        assertNull(resumed.get());
        // receiveResult replays the activity result into the host activity, and idle then lets the
        // formula resume.
        host.receiveResult(intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(true, resumed.get());

        resumed = evaluate(form, "Pay", "T2", "0.02", "Tea");
        // A second order in the same form starts a new picker; cancelling that one gives false.
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(false, resumed.get());
    }

    @Test
    public void payWithoutAFragmentResumesWithFalseAtOnce() throws Throwable {
        // A new Form on the same AppProxy has no FormFragment added, so there is no activity to
        // start the picker from.
        assertEquals(false, evaluate(new Form(form.getAppProxy()), "Pay", "T3", "0.01", "Coffee").get());
    }
}
