package com.vellelia.yeslibrary.ui.form.expr;

import android.content.Context;

import com.vellelia.yeslibrary.app.IAppProxy;
import com.vellelia.yeslibrary.ui.base.IForm;
import com.vellelia.yigo.parser.IEvalContext;

/**
 * Stand-in for the app framework (the host program): the form that a formula runs in.
 */
public class ViewEvalContext implements IEvalContext {
    private final IForm form;

    public ViewEvalContext(IForm form) {
        this.form = form;
    }

    public IForm getForm() {
        return form;
    }

    public Context getContext() {
        return form.getAppProxy().getContext();
    }

    public IAppProxy getAppContext() {
        return form.getAppProxy();
    }
}
