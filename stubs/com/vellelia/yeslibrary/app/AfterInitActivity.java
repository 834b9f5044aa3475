package com.vellelia.yeslibrary.app;

import android.app.Activity;

import com.vellelia.yeslibrary.ui.base.Form;
import com.vellelia.yeslibrary.ui.base.IForm;

/**
 * Stand-in for the app framework (the host program): an activity opened for a form, which the
 * intent's form_id names.
 */
public class AfterInitActivity extends Activity {
    public IForm getForm() {
        return Form.find(getIntent().getIntExtra("form_id", -1));
    }
}
