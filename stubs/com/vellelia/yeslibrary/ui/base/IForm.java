package com.vellelia.yeslibrary.ui.base;

import com.vellelia.yeslibrary.app.IAppProxy;

import java.util.Map;

/**
 * Stand-in for the app framework (the host program): a form that formulas run in.
 */
public interface IForm {
    int getId();

    Map<String, Object> getParas();

    IAppProxy getAppProxy();

    AndroidProxy getAndroidProxy();
}
