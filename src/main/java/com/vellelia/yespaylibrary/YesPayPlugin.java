/*
 * When the application is created, registers the pay and invoice function clusters with the shared
 * view function map so that form expressions can call their functions.
 */
package com.vellelia.yespaylibrary;

import android.app.Application;

import com.vellelia.yeslibrary.app.IPlugin;
import com.vellelia.yeslibrary.ui.form.function.parser.ViewFunctionImplMap;
import com.vellelia.yespaylibrary.fun.YesPayFunCluster;
import com.vellelia.yespaylibrary.invoice.function.YesInvoiceFunCluster;

/**
 * 支付组件插件
 */

public class YesPayPlugin implements IPlugin {
    @Override
    public void initInApplicationOnCreate(Application application) {
        ViewFunctionImplMap.getViewInstance().regFunctionImplCluster(new YesPayFunCluster());
        ViewFunctionImplMap.getViewInstance().regFunctionImplCluster(new YesInvoiceFunCluster());
    }

    @Override
    public boolean initInService(Application application) {
        // Returns false and does no service-side setup.
        return false;
    }
}
