package com.vellelia.yeslibrary.ui.task.async;

/**
 * Stand-in for the app framework (the host program): a job whose first part runs in the
 * background and whose second part gets its result on the main thread.
 */
public abstract class BaseAsyncJob {
    public abstract Object doInBackground() throws Throwable;

    public abstract Object onPostExecute(Object result) throws Throwable;

    public void onCatchException(Throwable e) {
        e.printStackTrace();
    }
}
