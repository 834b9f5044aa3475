package com.vellelia.yeslibrary.proxy;

import com.vellelia.yeslibrary.ui.base.IForm;

/**
 * Stand-in for the app framework (the host program): the host evaluates a form's parameter
 * formulas into its paras here; the stand-in's forms hold no formulas, only the paras they are
 * given, so there is nothing to refresh.
 */
public class ParameterUtil {
    public ParameterUtil(IForm form) {
    }

    public void refreshParameter() {
    }
}
