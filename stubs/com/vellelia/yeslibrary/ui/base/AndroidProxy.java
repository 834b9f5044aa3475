package com.vellelia.yeslibrary.ui.base;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.vellelia.yeslibrary.ui.app.IActivityCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app framework (the host program): a form's Android side, its fragment (none
 * until FormFragment shows the form) and the callbacks waiting for activity results.
 */
public class AndroidProxy {
    private final Map<Integer, IActivityCallback> callbacks = new HashMap<>();
    private Fragment fragment;

    public Activity getActivity() {
        return fragment == null ? null : fragment.getActivity();
    }

    public Fragment getFragment() {
        return fragment;
    }

    void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns the request code under which the result will come back to the callback.
     */
    public int addCallback(IActivityCallback callback) {
        int requestCode = callbacks.size() + 1;
        callbacks.put(requestCode, callback);
        return requestCode;
    }

    void onActivityResult(IForm form, int requestCode, int resultCode, Intent data) {
        IActivityCallback callback = callbacks.get(requestCode);
        if (callback != null) {
            callback.onResult(form, fragment, requestCode, resultCode, data);
        }
    }
}
