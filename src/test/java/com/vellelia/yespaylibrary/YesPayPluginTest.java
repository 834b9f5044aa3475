/*
 * Checks that starting the plug-in in the application's onCreate registers Pay, Refund and
 * ChooseInvoice with their implementation classes in the view function map, and that initInService
 * returns false for the same application.
 */
package com.vellelia.yespaylibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vellelia.yeslibrary.ui.form.function.parser.ViewFunctionImplMap;
import com.vellelia.yespaylibrary.fun.YesPayFunCluster;
import com.vellelia.yespaylibrary.invoice.function.YesInvoiceFunCluster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YesPayPluginTest {
    @Test
    public void startRegistersPayRefundAndChooseInvoice() {
        Application application = RuntimeEnvironment.getApplication();
        YesPayPlugin plugin = new YesPayPlugin();
        plugin.initInApplicationOnCreate(application);

        // The map is read after start, and the other tests reach the same getViewInstance map
        // through PayPluginExample.evaluate.
        ViewFunctionImplMap functions = ViewFunctionImplMap.getViewInstance();
        assertTrue(functions.getFunctionImpl("Pay") instanceof YesPayFunCluster.PayImpl);
        assertTrue(functions.getFunctionImpl("Refund") instanceof YesPayFunCluster.RefundImpl);
        assertTrue(functions.getFunctionImpl("ChooseInvoice") instanceof YesInvoiceFunCluster.ChooseInvoiceImpl);
        assertFalse(plugin.initInService(application));
    }
}
