package com.vellelia.yeslibrary.ui.task.async;

import android.os.AsyncTask;

import com.vellelia.yeslibrary.ui.base.IForm;

/**
 * Stand-in for the app framework (the host program): runs a job as an AsyncTask; a throw in
 * either part goes to the job's onCatchException on the main thread.
 */
public class AsyncJobUtils {
    /**
     * @param loading the host's loading indicator; this stand-in shows none
     */
    public static void postAsync(IForm form, final BaseAsyncJob job, Object loading) {
        new AsyncTask<Void, Void, Object>() {
            private Throwable error;

            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    return job.doInBackground();
                } catch (Throwable e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                try {
                    if (error == null) {
                        job.onPostExecute(result);
                    } else {
                        job.onCatchException(error);
                    }
                } catch (Throwable e) {
                    job.onCatchException(e);
                }
            }
        }.execute();
    }
}
