package com.vellelia.yeslibrary.app;

import android.content.Context;

/**
 * Stand-in for the app framework (the host program): the running app as the plug-in sees it.
 */
public interface IAppProxy {
    AppData getAppData();

    String getPackageName();

    Context getContext();
}
