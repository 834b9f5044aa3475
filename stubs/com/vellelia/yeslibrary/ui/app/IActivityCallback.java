package com.vellelia.yeslibrary.ui.app;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.vellelia.yeslibrary.ui.base.IForm;

/**
 * Stand-in for the app framework (the host program): waits for the result of an activity that a
 * form's fragment started.
 */
public interface IActivityCallback {
    boolean onResult(IForm form, Fragment fragment, int requestCode, int resultCode, Intent data);
}
