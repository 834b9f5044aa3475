package com.vellelia.yeslibrary.ui.exception;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.vellelia.yeslibrary.ui.base.IForm;

/**
 * Stand-in for the app framework (the host program): shows a message in a dialog on the main
 * thread, whatever thread asks; without an activity it only prints it.
 */
public class DialogHelper {
    public static void showMessage(final Activity activity, final String message) {
        if (activity == null) {
            System.err.println(message);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public static void showError(Activity activity, Throwable error) {
        showMessage(activity, String.valueOf(error.getMessage()));
    }

    public static void showError(IForm form, Throwable error) {
        showError(form == null ? null : form.getAndroidProxy().getActivity(), error);
    }
}
