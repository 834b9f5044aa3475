package com.vellelia.yeslibrary.ui.base;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the app framework (the host program): the fragment that shows a form in a host
 * activity and hands its activity results to the form's callbacks.
 */
public class FormFragment extends Fragment {
    private final Form form;

    public FormFragment(Form form) {
        this.form = form;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        form.getAndroidProxy().setFragment(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        form.getAndroidProxy().onActivityResult(form, requestCode, resultCode, data);
    }
}
